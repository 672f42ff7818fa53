/*
 * Each job comes from StructFileTransform.overJsonLines, then gets the test's execution properties
 * and a fresh output folder. payloadJob swaps the input for an Avro file of payload records
 * holding GOOD and BAD. A reject location can come from the Hadoop configuration key or from an
 * execution property, and the tests expect the Hadoop key to win. Where the file system appends,
 * the reject is added to the existing file. Otherwise it goes to a new file named by the record's
 * offset and length, or by two digit groups for Avro input. resetConfiguration unsets every shared
 * key the tests touch.
 */
package org.talend.transform.dataflow.hadoop.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.dataflow.RejectConfigHandler;
import org.talend.transform.dataflow.SparkTestSupport;
import org.talend.transform.dataflow.api.TdmSparkConfig;
import org.talend.transform.dataflow.callers.StructFileTransform;
import org.talend.transform.signature.SignatureType;

/**
 * What happens to a record that the engine rejects, in a structure job that reads JSON lines (or
 * Avro records of a JSON payload) and writes Avro.
 */
class HadoopTransformErrorHandlerTest {

    private static final Schema PAYLOAD_SCHEMA = SparkTestSupport.payloadSchema("string");

    private static final String GOOD = "{\"id\": 1, \"item\": \"pen\"}";

    private static final String BAD = "{\"id\": \"x\"}";

    /**
     * The suffix of a bytes reject: BAD starts after GOOD's 24 characters and a newline and holds
     * 11 bytes, so the suffix is "_25_11".
     */
    private static final String BAD_SUFFIX = "_" + (GOOD.length() + 1) + "_" + BAD.length();

    private final JavaSparkContext _sparkContext = SparkTestSupport.sparkContext();

    /**
     * The context's own configuration, so keys set here reach the jobs the tests build.
     */
    private final Configuration _conf = _sparkContext.hadoopConfiguration();

    @TempDir
    Path _dir;

    @AfterEach
    void resetConfiguration() {
        for (String key : new String[] { "fs.defaultFS", "fs.appendable.impl",
                RejectConfigHandler.SYSTEM_REJECT_FILE_PATH, RejectConfigHandler.SYSTEM_REJECT_DISABLE_APPEND }) {
            _conf.unset(key);
        }
    }

    private StructFileTransform job(boolean dieOnError, Map<String, String> executionProperties, String... records)
            throws IOException {
        StructFileTransform job = StructFileTransform.overJsonLines(_dir, "AVRO", dieOnError, records);
        // Applied again over the runtime settings from overJsonLines, this time with the execution
        // properties.
        job.applyRuntimeConfig(30000, executionProperties, dieOnError, false, false);
        // nanoTime keeps each job's output folder apart when a test builds several jobs.
        job.withOutputConfig(_dir.resolve("out" + System.nanoTime()).toString(), SparkTestSupport.ORDER_SCHEMA);
        return job;
    }

    private StructFileTransform payloadJob(boolean dieOnError, Map<String, String> executionProperties)
            throws IOException {
        StructFileTransform job = job(dieOnError, executionProperties);
        // Both payloads now come from the Avro file, with BAD second; the JSON lines file is not
        // read.
        job.withSparkConfig(TdmSparkConfig.create(SparkTestSupport.writeAvro(_dir.resolve("payloads.avro"),
                SparkTestSupport.record(PAYLOAD_SCHEMA, GOOD), SparkTestSupport.record(PAYLOAD_SCHEMA, BAD)),
                SignatureType.NONE));
        return job;
    }

    /**
     * The local file system under its own scheme, without checksums, so that it can append.
     */
    public static class AppendableFileSystem extends RawLocalFileSystem {

        @Override
        public URI getUri() {
            // Paths qualified with the appendable scheme resolve back to this file system.
            return URI.create("appendable:///");
        }
    }

    private void useFileSystemThatAppends() {
        // Hadoop looks up the class for the appendable scheme under fs.appendable.impl, and making
        // it the default also covers paths without a scheme.
        _conf.set("fs.appendable.impl", AppendableFileSystem.class.getName());
        _conf.set("fs.defaultFS", "appendable:///");
    }

    private List<Path> files(String nameRegex) throws IOException {
        try (Stream<Path> files = Files.list(_dir)) {
            return files.filter(f -> f.getFileName().toString().matches(nameRegex)).collect(Collectors.toList());
        }
    }

    @Test
    void dieOnErrorFailsTheJobWithTheRecordsMessage() throws IOException {
        // With die on error the bad record fails the build, and the message names BAD's offset 25
        // and length 11 in the JSON lines.
        StructFileTransform bytesJob = job(true, Map.of(), GOOD, BAD);
        String messages = SparkTestSupport.causeMessages(assertThrows(Exception.class,
                () -> bytesJob.build(_sparkContext)));
        assertTrue(messages.contains("Failed to transform the record that starts at offset " + (GOOD.length() + 1)
                + " and holds " + BAD.length() + " bytes"), messages);

        StructFileTransform avroJob = payloadJob(true, Map.of());
        messages = SparkTestSupport.causeMessages(assertThrows(Exception.class, () -> avroJob.build(_sparkContext)));
        // For Avro input the message names the record and its schema instead of an offset.
        assertTrue(messages.contains("Failed to transform the Avro record "
                + SparkTestSupport.record(PAYLOAD_SCHEMA, BAD) + " of schema " + PAYLOAD_SCHEMA), messages);
    }

    @Test
    void withoutDieOnErrorTheRecordIsDroppedAndTheOthersWritten() throws IOException {
        Path folder = _dir.resolve("orders");
        // With GOOD, BAD, GOOD, the two good records are written and BAD is only dropped, since no
        // reject path is set.
        StructFileTransform job = job(false, Map.of(), GOOD, BAD, GOOD);
        job.withOutputConfig(folder.toString(), SparkTestSupport.ORDER_SCHEMA);
        job.build(_sparkContext);

        List<GenericRecord> records = SparkTestSupport.readAvroFolder(folder);
        assertEquals(List.of(GOOD, GOOD), records.stream().map(Object::toString).collect(Collectors.toList()));
        assertTrue(files("rejects.*").isEmpty());
    }

    @Test
    void rejectIsAppendedWhereTheFileSystemCanAndTheHadoopKeyWins() throws IOException {
        Path rejects = _dir.resolve("rejects.dat");
        Files.writeString(rejects, "old\n");
        useFileSystemThatAppends();
        _conf.set(RejectConfigHandler.SYSTEM_REJECT_FILE_PATH, rejects.toString());
        // The execution property points at "other", but the Hadoop key set above decides where the
        // reject goes.
        job(false, Map.of(RejectConfigHandler.CONTEXT_REJECT_FILE_PATH, _dir.resolve("other").toString()), GOOD, BAD)
                .build(_sparkContext);

        // The reject is appended after the existing content, with no new reject file beside it.
        assertEquals("old\n" + BAD, Files.readString(rejects));
        assertEquals(List.of(rejects), files("rejects.*"));
        assertTrue(files("other.*").isEmpty());
    }

    @Test
    void inputAndRejectPathsOnAnotherFileSystemThanTheDefaultAreUsed() throws IOException {
        // Registers the scheme without making it the default, so only paths written with
        // "appendable:" use it.
        _conf.set("fs.appendable.impl", AppendableFileSystem.class.getName());
        Path rejects = _dir.resolve("rejects.dat");
        Files.writeString(rejects, "old\n");
        Path folder = _dir.resolve("orders");
        StructFileTransform job = job(false, Map.of(RejectConfigHandler.CONTEXT_REJECT_FILE_PATH, "appendable:" + rejects),
                GOOD, BAD);
        // Brace tags read each JSON object as a record. GOOD is written, and BAD is appended to
        // the reject file on the other file system.
        job.withSparkConfig(TdmSparkConfig.create("appendable:" + _dir.resolve("records.json"), SignatureType.START_END)
                .withStartTag("{", false).withEndTag("}", false));
        job.withOutputConfig(folder.toString(), SparkTestSupport.ORDER_SCHEMA);
        job.build(_sparkContext);

        assertEquals(List.of(GOOD), SparkTestSupport.readAvroFolder(folder).stream().map(Object::toString)
                .collect(Collectors.toList()));
        assertEquals("old\n" + BAD, Files.readString(rejects));
    }

    @Test
    void rejectGoesToSeparateFilesWhereAppendFailsOrIsDisabled() throws IOException {
        Map<String, String> toRejects = Map.of(RejectConfigHandler.CONTEXT_REJECT_FILE_PATH,
                _dir.resolve("rejects").toString());
        // On the default file system the test expects a new file rather than an append, so BAD
        // lands in rejects_25_11.
        job(false, toRejects, GOOD, BAD).build(_sparkContext);
        assertEquals(BAD, Files.readString(_dir.resolve("rejects" + BAD_SUFFIX)));
        String sameSizeBad = BAD.replace('x', 'y');
        // The same offset and length give the same name, so the second reject goes to a file with
        // _1 added and the first keeps its content.
        job(false, toRejects, GOOD, sameSizeBad).build(_sparkContext);
        assertEquals(BAD, Files.readString(_dir.resolve("rejects" + BAD_SUFFIX)));
        assertEquals(sameSizeBad, Files.readString(_dir.resolve("rejects" + BAD_SUFFIX + "_1")));

        payloadJob(false, toRejects).build(_sparkContext);
        // Avro rejects have no offset, so their file name carries two digit groups instead.
        List<Path> avroRejects = files("rejects_\\d{8}_\\d{9}");
        assertEquals(1, avroRejects.size());
        assertEquals(SparkTestSupport.record(PAYLOAD_SCHEMA, BAD).toString(), Files.readString(avroRejects.get(0)));

        Path appendable = _dir.resolve("appendable");
        Files.writeString(appendable, "old\n");
        useFileSystemThatAppends();
        // With append disabled, even the appendable file system gets a separate file, and the
        // existing one keeps its content.
        _conf.setBoolean(RejectConfigHandler.SYSTEM_REJECT_DISABLE_APPEND, true);
        job(false, Map.of(RejectConfigHandler.CONTEXT_REJECT_FILE_PATH, appendable.toString()), GOOD, BAD)
                .build(_sparkContext);
        assertEquals("old\n", Files.readString(appendable));
        assertEquals(BAD, Files.readString(_dir.resolve("appendable" + BAD_SUFFIX)));
    }
}
