package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.dataflow.hadoop.func.TextValueFilter;

/**
 * Build a Spark {@link org.apache.spark.rdd.RDD} output from Spark input
 */
public abstract class SparkRddTransformBuilder<I, O> extends SparkDataTransformBuilder<I, O> {
    /** multiple data sets */
    private Object _data_o;

    /**
     * {@inheritDoc}
     */
    @Override
    public void build(JavaSparkContext sparkCtx) throws IOException {
        // only the first input is transformed
        for (Entry<String, Object> data_i : _multiData_i.entrySet()) {
            // Only the first entry in the map's iteration order is used. An empty map leaves the
            // output map null.
            if (data_i.getValue() instanceof JavaRDD) {
                transformRDD(sparkCtx, (JavaRDD) data_i.getValue());
            } else {
                throw new IOException("Unsupported input data type: " + data_i.getValue());
            }
            break;
        }
    }

    /**
     * Configure Spark transformation for input RDD
     */
    private void transformRDD(JavaSparkContext sparkCtx, JavaRDD<I> data_i) {
        JavaPairRDD<O, Text> data_m = transformData(data_i);
        // Every output filters data_m separately, so persisting avoids recomputing the
        // transformation once per output. Unlike the file builder, this applies even with a single
        // output.
        if(_storageLevel != null) {
            data_m.persist(_storageLevel);
        }
        _data_o = transformMultipleAvro(data_m);
    }

    /**
     * Configure Spark transformation for text output
     */
    protected abstract JavaPairRDD<O, Text> transformData(JavaRDD<I> inputRdd);

    /**
     * Maps each output filter key to the RDD filtered by it
     * 
     * @return output RDD Map
     */
    private Map<String, JavaRDD<O>> transformMultipleAvro(JavaPairRDD<O, Text> data_m) {
        Map<String, JavaRDD<O>> mapOutputToRDD = new HashMap<String, JavaRDD<O>>();
        for (Entry<String, RowDetails> outputDetails : _outputRowIdToDetails.entrySet()) {
            String filter = outputDetails.getValue()._filterKey;
            // Filtering is applied even with a single output, so each output gets only the pairs
            // selected by its filter key.
            JavaRDD<O> data_o = data_m.filter(new TextValueFilter<>(filter)).keys();
            // Outputs sharing a filter key collapse to one entry.
            mapOutputToRDD.put(filter, data_o);
        }
        return mapOutputToRDD;
    }

    @SuppressWarnings("unchecked")
    public Map<String, JavaRDD<O>> getOutputRddMap() {
        return (Map<String, JavaRDD<O>>) _data_o;
    }
}
