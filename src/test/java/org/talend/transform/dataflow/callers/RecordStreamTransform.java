/*
 * Feeds each Avro record of a Spark stream through the transformer that the builder creates. It
 * handles both input shapes: pairs, whose NullWritable key is dropped, and plain records. Each
 * record may yield zero or more key/Text pairs, which flatMapToPair flattens into one pair stream.
 */
package org.talend.transform.dataflow.callers;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaPairDStream;
import org.talend.transform.dataflow.api.SparkStreamTransformBuilder;
import org.talend.transform.dataflow.hadoop.transform.map.AbstractHadoopMapTransformer;

/**
 * A caller of the stream builder, as a generated Spark job would be.
 */
public class RecordStreamTransform extends SparkStreamTransformBuilder<GenericRecord, Object> {

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected JavaPairDStream<Object, Text> transformData(JavaPairDStream<NullWritable, GenericRecord> inputPairStream) {
        // Made once on the driver and captured by the closure, so Spark ships it with the tasks
        // instead of building one per record.
        AbstractHadoopMapTransformer transformer = createTransformer();
        return inputPairStream.flatMapToPair(pair -> transformer.transformAvroPayload(pair._2).iterator());
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected JavaPairDStream<Object, Text> transformData(JavaDStream<GenericRecord> inputStream) {
        AbstractHadoopMapTransformer transformer = createTransformer();
        return inputStream.flatMapToPair(record -> transformer.transformAvroPayload(record).iterator());
    }
}
