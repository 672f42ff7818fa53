/*
 * Runs the structure builder over bytes or Avro input by passing each record through the
 * transformer that the builder creates and flattening its zero or more output pairs. overJsonLines
 * prepares a ready job for tests. It writes the given JSON strings as lines of records.json in the
 * folder, reads that file split on its separator, and converts from JSON to the requested
 * representation of the order structure. Callers may still change the returned job's runtime
 * settings, input or output before build.
 */
package org.talend.transform.dataflow.callers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroWrapper;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.spark.api.java.JavaPairRDD;
import org.talend.transform.dataflow.api.SparkFileToFileStructBuilder;
import org.talend.transform.dataflow.api.TdmSparkConfig;
import org.talend.transform.dataflow.hadoop.transform.struct.HadoopStructTransformer;
import org.talend.transform.signature.SignatureType;

/**
 * A caller of the structure builder, as a generated Spark job would be.
 */
public class StructFileTransform extends SparkFileToFileStructBuilder {

    public static final String STRUCT_PATH = "/DEMO/Structures/orders/order";

    /**
     * A job that converts a file of one JSON record a line, written in the given folder, to the
     * given representation.
     */
    public static StructFileTransform overJsonLines(Path dir, String outputRep, boolean dieOnError, String... records)
            throws IOException {
        Path input = dir.resolve("records.json");
        // Files.writeString truncates, so a second call in the same folder replaces the records.
        // The trailing newline ends the last record like the others, since SEPARATOR with no
        // separator set splits on new lines.
        Files.writeString(input, String.join("\n", records) + "\n");
        StructFileTransform job = new StructFileTransform();
        job.withComponentId("tHConvertFile_1").withVersion("0.1");
        job.applyRuntimeConfig(30000, dieOnError, false, false);
        job.withSparkConfig(TdmSparkConfig.create(input.toString(), SignatureType.SEPARATOR))
                .withTransformConfig(STRUCT_PATH, "JSON", outputRep);
        return job;
    }

    @Override
    protected JavaPairRDD<?, NullWritable> buildSparkBytesTransformation(JavaPairRDD<LongWritable, BytesWritable> input) {
        HadoopStructTransformer<Object, NullWritable> transformer = createTransformer();
        return input.flatMapToPair(record -> transformer.transformBytesRecord(record).iterator());
    }

    @Override
    protected JavaPairRDD<?, NullWritable> buildSparkAvroTransformation(
            JavaPairRDD<AvroWrapper<GenericRecord>, NullWritable> input) {
        HadoopStructTransformer<Object, NullWritable> transformer = createTransformer();
        // The NullWritable value is ignored; only the unwrapped Avro datum is transformed.
        return input.flatMapToPair(record -> transformer.transform(record._1.datum()).iterator());
    }
}
