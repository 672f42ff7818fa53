/*
 * Runs the JSON struct conversion from a file to an output folder through StructFileTransform. The
 * output is either Avro records of a given schema, or text written as lines or as binary. Each job
 * is set up and then built on the shared local Spark context. The written part files are read
 * back, sorted, and compared with the input JSON. The last test checks how a bad output schema, an
 * unsupported representation, and a path without a leading slash are reported.
 */
package org.talend.transform.dataflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.dataflow.SparkTestSupport;
import org.talend.transform.dataflow.callers.StructFileTransform;
import org.talend.transform.signature.SignatureType;

class SparkFileToFileStructBuilderTest {

    private static final String ORDER_1 = "{\"id\": 1, \"item\": \"pen\"}";

    private static final String ORDER_2 = "{\"id\": 2, \"item\": \"ink\"}";

    private final JavaSparkContext _sparkContext = SparkTestSupport.sparkContext();

    @TempDir
    Path _dir;

    @Test
    void jsonFileIsConvertedToAnAvroFile() throws IOException {
        Path folder = _dir.resolve("avro");
        // "AVRO" names the output representation of the conversion.
        StructFileTransform job = StructFileTransform.overJsonLines(_dir, "AVRO", true, ORDER_1, ORDER_2);
        // The schema string passed here becomes the schema of every written record, as the next
        // assertion checks.
        job.withOutputConfig(folder.toString(), SparkTestSupport.ORDER_SCHEMA);
        job.build(_sparkContext);

        List<GenericRecord> records = SparkTestSupport.readAvroFolder(folder);
        // A schema parsed from the same string equals the one stored in the part files, so the
        // output keeps exactly the given schema.
        assertEquals(new Schema.Parser().parse(SparkTestSupport.ORDER_SCHEMA), records.get(0).getSchema());
        // Each Avro record prints as JSON matching its input order, and sorting removes the
        // dependence on partition order.
        assertEquals(List.of(ORDER_1, ORDER_2),
                records.stream().map(Object::toString).sorted().collect(Collectors.toList()));
    }

    @Test
    void nonAvroConversionWritesTextLinesOrBinary() throws IOException {
        Path text = _dir.resolve("text");
        StructFileTransform textJob = StructFileTransform.overJsonLines(_dir, "Flat", true, ORDER_1, ORDER_2);
        // The boolean picks the text form: false for text lines here, true for binary below. Both
        // are expected to read back as the same lines.
        textJob.withOutputConfig(text.toString(), false);
        textJob.build(_sparkContext);
        assertEquals(List.of(ORDER_1, ORDER_2), SparkTestSupport.readTextFolder(text));

        Path binary = _dir.resolve("binary");
        StructFileTransform binaryJob = StructFileTransform.overJsonLines(_dir, "Flat", true, ORDER_1, ORDER_2);
        binaryJob.withOutputConfig(binary.toString(), true);
        binaryJob.build(_sparkContext);
        assertEquals(List.of(ORDER_1, ORDER_2), SparkTestSupport.readTextFolder(binary));
    }

    @Test
    void bytesPayloadsAreReadWholeAfterALongerOne() throws IOException {
        Schema payload = SparkTestSupport.payloadSchema("bytes");
        String longer = "{\"id\": 3, \"item\": \"notebook\"}";
        // The longer payload is written first, so the two shorter ones that follow must come out
        // whole, each as its own text.
        GenericRecord[] payloads = List.of(longer, ORDER_1, ORDER_2).stream()
                .map(json -> SparkTestSupport.record(payload, ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8))))
                .toArray(GenericRecord[]::new);
        Path text = _dir.resolve("text");
        StructFileTransform job = StructFileTransform.overJsonLines(_dir, "Flat", true);
        // The Avro file of bytes payloads replaces the job's input, and SignatureType.NONE reads
        // it as Avro records.
        job.withSparkConfig(TdmSparkConfig.create(SparkTestSupport.writeAvro(_dir.resolve("payloads.avro"), payloads),
                SignatureType.NONE));
        job.withOutputConfig(text.toString(), false);
        job.build(_sparkContext);

        // Sorted, "{\"id\": 1" < "{\"id\": 2" < "{\"id\": 3", so the longer payload comes last in
        // the expected list.
        assertEquals(List.of(ORDER_1, ORDER_2, longer), SparkTestSupport.readTextFolder(text));
    }

    @Test
    void badSchemaRepresentationOrPathIsReported() throws IOException {
        StructFileTransform badSchema = StructFileTransform.overJsonLines(_dir, "AVRO", true, ORDER_1);
        badSchema.withOutputConfig(_dir.resolve("avro").toString(), "{not a schema");
        // The bad schema is reported at build as an IOException whose message repeats the schema
        // text.
        IOException e = assertThrows(IOException.class, () -> badSchema.build(_sparkContext));
        assertEquals("Failed to parse output Avro schema: {not a schema", e.getMessage());

        IllegalArgumentException unsupported = assertThrows(IllegalArgumentException.class,
                () -> new StructFileTransform().withTransformConfig(StructFileTransform.STRUCT_PATH, "JSON", "Json"));
        assertEquals("Unsupported representation Json", unsupported.getMessage());

        StructFileTransform noProject = StructFileTransform.overJsonLines(_dir, "Flat", true, ORDER_1);
        noProject.withTransformConfig("order", "JSON", "Flat").withOutputConfig(_dir.resolve("text").toString(), false);
        // A component path without a leading slash fails only when the job runs. The error can
        // arrive wrapped, so the test searches the messages of the whole cause chain.
        Exception failed = assertThrows(Exception.class, () -> noProject.build(_sparkContext));
        String messages = SparkTestSupport.causeMessages(failed);
        assertTrue(messages.contains("java.lang.Exception: The component path does not start with /"), messages);
    }
}
