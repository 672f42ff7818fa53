/*
 * Tests the base Spark caller that reads its input file two ways: as raw byte records split by a
 * separator, or as Avro container records. JsonToTextTransform provides both build hooks. Each
 * hook turns every record into zero or more JSON-to-Avro results through a
 * HadoopStructTransformer. build keeps the resulting pair RDD so the test can collect it. The
 * single test checks both that the byte path routes a bad record to a reject file and that the
 * Avro path converts a string payload.
 */
package org.talend.transform.dataflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroWrapper;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.dataflow.RejectConfigHandler;
import org.talend.transform.dataflow.Representation;
import org.talend.transform.dataflow.SparkTestSupport;
import org.talend.transform.dataflow.callers.StructFileTransform;
import org.talend.transform.dataflow.hadoop.transform.struct.HadoopStructTransformer;
import org.talend.transform.signature.SignatureType;

class AbstractSparkFileToDataBuilderTest {

    private static final String GOOD = "{\"id\": 1}";

    private static final String BAD = "not json";

    /**
     * SparkTestSupport hands every test the same local context through SparkContext.getOrCreate,
     * so nothing here stops it.
     */
    private final JavaSparkContext _sparkContext = SparkTestSupport.sparkContext();

    @TempDir
    Path _dir;

    /**
     * With a single int field, the Avro record made from GOOD prints back as GOOD itself, which is
     * what the assertions compare.
     */
    private static final String ID_SCHEMA = "{\"type\":\"record\",\"name\":\"Id\",\"fields\":"
            + "[{\"name\":\"id\",\"type\":\"int\"}]}";

    /**
     * A caller that converts JSON records to Avro records and keeps them.
     */
    static class JsonToTextTransform extends AbstractSparkFileToDataBuilder<NullWritable> {

        /**
         * Set only by build and read by the test afterwards; it stays null until build has run.
         */
        private JavaPairRDD<?, NullWritable> _output;

        JsonToTextTransform(TdmSparkConfig input, Map<String, String> executionProperties) {
            applyComponentId("tHConvertFile_2");
            applyVersion("0.1");
            // The execution properties passed in here carry the reject file path when the test
            // supplies one.
            applyRuntimeConfig(30000, executionProperties, false, false, false);
            applyInputConfig(input);
        }

        private HadoopStructTransformer<Object, NullWritable> createTransformer() {
            // The transformer reads JSON and writes Avro records of ID_SCHEMA. Both build hooks
            // call this, so the byte and Avro inputs convert the same way.
            return new HadoopStructTransformer<>(getRuntimeEngineConfig(), getComponentId(), getVersion(),
                    StructFileTransform.STRUCT_PATH, Representation.JSON, null, Representation.AVRO, ID_SCHEMA, false);
        }

        @Override
        protected JavaPairRDD<?, NullWritable> buildSparkBytesTransformation(JavaPairRDD<LongWritable, BytesWritable> rdd,
                boolean isAvroOutput) {
            HadoopStructTransformer<Object, NullWritable> transformer = createTransformer();
            // The transformer is built on the driver and captured by the lambda, so Spark
            // serializes it to the executors with the closure.
            return rdd.flatMapToPair(record -> transformer.transformBytesRecord(record).iterator());
        }

        @Override
        protected JavaPairRDD<?, NullWritable> buildSparkAvroTransformation(
                JavaPairRDD<AvroWrapper<GenericRecord>, NullWritable> rdd, boolean isAvroOutput) {
            HadoopStructTransformer<Object, NullWritable> transformer = createTransformer();
            // The key of each pair wraps the Avro datum, and datum() unwraps the GenericRecord for
            // the transformer.
            return rdd.flatMapToPair(record -> transformer.transform(record._1.datum()).iterator());
        }

        @Override
        protected boolean isAvroOutput() {
            return true;
        }

        @Override
        public void build(JavaSparkContext sparkContext) throws IOException {
            // The RDD is kept rather than saved, so the test decides when it is evaluated by
            // collecting it.
            _output = buildSparkTransformation(sparkContext);
        }
    }

    @Test
    void callerReadsBytesOrAvroWithTheRejectSetUp() throws IOException {
        Path input = _dir.resolve("records.json");
        Files.writeString(input, GOOD + "\n" + BAD + "\n");
        // With SignatureType.SEPARATOR the text file is read line by line, giving two records:
        // GOOD and BAD.
        JsonToTextTransform bytesJob = new JsonToTextTransform(
                TdmSparkConfig.create(input.toString(), SignatureType.SEPARATOR),
                Map.of(RejectConfigHandler.CONTEXT_REJECT_FILE_PATH, _dir.resolve("rejects").toString()));
        bytesJob.build(_sparkContext);
        assertEquals(List.of(GOOD), bytesJob._output.keys().map(Object::toString).collect());
        // The reject file name holds the failed record's offset and length. GOOD is 9 characters
        // plus its newline, so BAD starts at 10 and is 8 long, giving rejects_10_8.
        assertEquals(BAD, Files.readString(_dir.resolve("rejects_" + (GOOD.length() + 1) + "_" + BAD.length())));

        Schema schema = SparkTestSupport.payloadSchema("string");
        // SignatureType.NONE reads the Avro container as is, and the empty property map gives this
        // job no reject path.
        JsonToTextTransform avroJob = new JsonToTextTransform(TdmSparkConfig.create(SparkTestSupport
                .writeAvro(_dir.resolve("payloads.avro"), SparkTestSupport.record(schema, GOOD)), SignatureType.NONE),
                Map.of());
        avroJob.build(_sparkContext);
        assertEquals(List.of(GOOD), avroJob._output.keys().map(Object::toString).collect());
    }
}
