/*
 * Tests RecordRddTransform, which maps records already held in an RDD rather than read from a
 * file. Each test gives one named input with a path, schema, and record RDD, plus one or more
 * named outputs. The job is built on the shared local context, and the RDDs in its output map are
 * collected and compared. Outputs are strings, bytes payloads, or specific records, depending on
 * the output schema and flag. The last test checks how runtime configuration treats execution
 * properties.
 */
package org.talend.transform.dataflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.junit.jupiter.api.Test;
import org.talend.transform.dataflow.SparkTestSupport;
import org.talend.transform.dataflow.callers.RecordRddTransform;
import org.talend.transform.dataflow.records.OrderBytes;
import org.talend.transform.dataflow.records.OrderText;

class SparkRddTransformBuilderTest {

    /**
     * A one-field record schema whose only field is a string holding the whole order.
     */
    static final Schema STRING_PAYLOAD = SparkTestSupport.payloadSchema("string");

    static final String ORDER_1 = "<order id=\"1\"/>";

    static final String ORDER_2 = "<order id=\"2\"/>";

    private final JavaSparkContext _sparkContext = SparkTestSupport.sparkContext();

    /**
     * An RDD of records of the schema, one a value of its only field.
     */
    static JavaRDD<GenericRecord> records(JavaSparkContext sparkContext, Schema schema, Object... values) {
        // Avro bytes fields take a ByteBuffer, so byte arrays are wrapped before being put into
        // the record. Other values are stored as given.
        return sparkContext.parallelize(Arrays.asList(values)).map(value -> SparkTestSupport.record(schema,
                value instanceof byte[] ? ByteBuffer.wrap((byte[]) value) : value));
    }

    private RecordRddTransform job(boolean requiresMultipleSources, boolean requiresMultipleResults) {
        RecordRddTransform job = new RecordRddTransform();
        job.withComponentId("tHMap_1").withVersion("0.1");
        // The last two arguments turn on multiple sources and multiple results for the map.
        job.applyRuntimeConfig(30000, true, false, false, requiresMultipleSources, requiresMultipleResults);
        job.withTransformConfig("/DEMO/Maps/orders/orders_map", null);
        return job;
    }

    private static List<String> output(RecordRddTransform job, String filterKey, Function<Object, String> text) {
        // The texts are sorted because the collected order depends on partitions.
        return job.getOutputRddMap().get(filterKey).map(text).collect().stream().sorted().collect(Collectors.toList());
    }

    @Test
    void payloadRecordsAreMappedIntoAPayloadRow() throws IOException {
        RecordRddTransform job = job(false, false);
        // The final true marks the input records as payload rows, so the map reads each string
        // field as a whole order.
        job.withInputConfig("in", "/orders/order", records(_sparkContext, STRING_PAYLOAD, ORDER_1, ORDER_2),
                STRING_PAYLOAD.toString(), true);
        // With OrderText.SCHEMA$ and true, every mapped order comes out as an OrderText whose text
        // field holds the order.
        job.withOutputConfig("out", "/orders/order", OrderText.SCHEMA$.toString(), true);
        job.build(_sparkContext);

        assertEquals(List.of(ORDER_1, ORDER_2), output(job, "out", o -> ((OrderText) o).text.toString()));
    }

    @Test
    void severalRowsGetTextBytesPayloadOrSpecificRecords() throws IOException {
        RecordRddTransform job = job(false, false);
        Schema bytesPayload = SparkTestSupport.payloadSchema("bytes");
        job.withInputConfig("in", "/orders/order", records(_sparkContext, bytesPayload,
                ORDER_1.getBytes(StandardCharsets.UTF_8), ORDER_2.getBytes(StandardCharsets.UTF_8)),
                bytesPayload.toString(), true);
        // A null schema gives plain values, which print as the order. OrderBytes.SCHEMA$ with true
        // gives a bytes payload. OrderText.SCHEMA$ with false gives specific records.
        job.withOutputConfig("text", "/out/text", null).withOutputConfig("bytes", "/out/bytes",
                OrderBytes.SCHEMA$.toString(), true).withOutputConfig("record", "/out/record",
                        OrderText.SCHEMA$.toString(), false);
        job.build(_sparkContext);

        assertEquals(List.of(ORDER_1, ORDER_2), output(job, "text", Object::toString));
        assertEquals(List.of(ORDER_1, ORDER_2),
                output(job, "bytes", o -> StandardCharsets.UTF_8.decode(((OrderBytes) o).bytes).toString()));
        assertEquals(List.of(ORDER_1, ORDER_2), output(job, "record", o -> ((OrderText) o).text.toString()));
    }

    @Test
    void recordsGoToTheMapAsRecordsUnderTheFirstInputsPathWithMultipleSourcesAndResults() throws IOException {
        RecordRddTransform job = job(true, true);
        Schema line = new Schema.Parser()
                .parse("{\"type\":\"record\",\"name\":\"Line\",\"fields\":[{\"name\":\"line\",\"type\":\"string\"}]}");
        // The false flag makes these Line records go to the map as records rather than payloads.
        job.withInputConfig("in", "/lines/line", records(_sparkContext, line, "first", "second"), line.toString(),
                false);
        job.withOutputConfig("out", "/orders/order", OrderText.SCHEMA$.toString());
        job.build(_sparkContext);

        // Each line's text reaches the OrderText output unchanged: "first" and "second".
        assertEquals(List.of("first", "second"), output(job, "out", o -> ((OrderText) o).text.toString()));
    }

    @Test
    void runtimeConfigDropsNullPropertiesAndDefaultsTheDsqlJavaCall() {
        RecordRddTransform job = new RecordRddTransform();
        Map<String, String> properties = new HashMap<>();
        properties.put("kept", "value");
        properties.put("dropped", null);
        // The null-valued property is dropped. With the last flag true, the DSQL Java call
        // property is added as "true".
        job.applyRuntimeConfig(30000, properties, false, false, true);
        assertEquals(Map.of("kept", "value", "org.talend.transform.dsql.allowJavaCall", "true"),
                job.getRuntimeEngineConfig().getExecutionProperties());

        properties.put("org.talend.transform.dsql.allowJavaCall", "false");
        // A value given explicitly is kept over the default, so "false" survives.
        job.applyRuntimeConfig(30000, properties, false, false, true);
        assertEquals("false",
                job.getRuntimeEngineConfig().getExecutionProperties().get("org.talend.transform.dsql.allowJavaCall"));

        // With the last flag false, no default is added, and the property map lacks the key.
        job.applyRuntimeConfig(30000, Map.of("kept", "value"), false, false, false);
        assertFalse(job.getRuntimeEngineConfig().getExecutionProperties()
                .containsKey("org.talend.transform.dsql.allowJavaCall"));
    }
}
