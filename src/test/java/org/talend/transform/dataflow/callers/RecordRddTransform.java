package org.talend.transform.dataflow.callers;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.talend.transform.dataflow.api.SparkRddTransformBuilder;
import org.talend.transform.dataflow.hadoop.transform.map.AbstractHadoopMapTransformer;

/**
 * A caller of the RDD builder, as a generated Spark job would be. Its outputs hold specific
 * records or texts, so it keeps them as objects.
 */
public class RecordRddTransform extends SparkRddTransformBuilder<GenericRecord, Object> {

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected JavaPairRDD<Object, Text> transformData(JavaRDD<GenericRecord> inputRdd) {
        AbstractHadoopMapTransformer transformer = createTransformer();
        return inputRdd.flatMapToPair(record -> transformer.transform(record).iterator());
    }
}
