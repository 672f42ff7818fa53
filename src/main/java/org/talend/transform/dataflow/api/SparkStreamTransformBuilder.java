package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaPairDStream;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.dataflow.hadoop.func.TextValueFilter;

import scala.Tuple2;

/**
 * Builds Spark streaming outputs, one DStream per output filter key, from the first input stream.
 */
public abstract class SparkStreamTransformBuilder<I, O> extends SparkDataTransformBuilder<I, O> {
    /** multiple data sets */
    private Map<String, JavaDStream<O>> _data_o;

    /**
     * {@inheritDoc}
     */
    @Override
    public void build(JavaSparkContext sparkCtx) throws IOException {
        // only the first input is transformed
        for (Entry<String, Object> data_i : _multiData_i.entrySet()) {
            // Only the first input is used. It may be a plain DStream or a pair DStream with
            // NullWritable keys, and each kind goes to its own transformData overload.
            if (data_i.getValue() instanceof JavaDStream) {
                transformDataStream(sparkCtx, (JavaDStream<I>) data_i.getValue());
            } else if (data_i.getValue() instanceof JavaPairDStream) {
                transformDataStream(sparkCtx, (JavaPairDStream<NullWritable, I>) data_i.getValue());
            } else {
                throw new IOException("Unsupported input data type: " + data_i.getValue());
            }
            break;
        }
    }

    /**
     * Configure Spark transformation for input stream
     */
    private void transformDataStream(JavaSparkContext sparkCtx, Object data_i) {
        // Dispatches again on the runtime type, because the caller passes the stream as Object.
        JavaPairDStream<O, Text> data_m = data_i instanceof JavaDStream
                ? this.transformData((JavaDStream<I>) data_i)
                : this.transformData((JavaPairDStream<NullWritable, I>) data_i);
        // Persist is applied whenever a storage level is set, because each output filters data_m
        // separately.
        if(_storageLevel != null) {
            data_m.persist(_storageLevel);
        }
        _data_o = transformMultipleAvro(data_m);
    }

    /**
     * Configure Spark transformation for text output
     */
    protected abstract JavaPairDStream<O, Text> transformData(JavaPairDStream<NullWritable, I> inputPairStream);

    /**
     * Configure Spark transformation for text output
     */
    protected abstract JavaPairDStream<O, Text> transformData(JavaDStream<I> inputStream);

    /**
     * Maps each output filter key to the stream filtered by it
     * 
     * @return output stream Map
     */
    private Map<String, JavaDStream<O>> transformMultipleAvro(JavaPairDStream<O, Text> data_m) {
        Map<String, JavaDStream<O>> mapOutputToRDD = new HashMap<String, JavaDStream<O>>();
        for (Entry<String, RowDetails> outputDetails : _outputRowIdToDetails.entrySet()) {
            String filter = outputDetails.getValue()._filterKey;
            JavaPairDStream<O, Text> data_f = data_m.filter(new TextValueFilter<>(filter));
            // Keeps the key of each pair, as keys() does in the RDD builder, and drops the Text
            // value used for filtering. The function holds no reference to this builder, which is
            // not serializable.
            Function<Tuple2<O, Text>, O> transformFunc = v1 -> v1._1;
            JavaDStream<O> data_o = data_f.map(transformFunc);
            // Outputs sharing a filter key collapse to one entry.
            mapOutputToRDD.put(filter, data_o);
        }
        return mapOutputToRDD;
    }

    /**
     * Null until build has run.
     */
    public Map<String, JavaDStream<O>> getOutputStreamMap() {
        return _data_o;
    }
}
