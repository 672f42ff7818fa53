/*
 * Tests the XML file mapping job, which splits an orders file into records by start and end tags
 * and maps them to named outputs. An output can be a text, Avro, or binary folder, an RDD kept in
 * the output map, or a reject row. Other tests check that output folders are validated before
 * anything is saved, and how s3a folders are handled. Every job is built on the shared local Spark
 * context, so tests that change its persisted RDDs or Hadoop configuration undo the change
 * afterwards.
 */
package org.talend.transform.dataflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.dataflow.SparkTestSupport;
import org.talend.transform.dataflow.example.XmlFileTransformExample;
import org.talend.transform.dataflow.records.OrderText;
import org.talend.transform.dataflow.records.RejectRecord;
import org.talend.transform.signature.SignatureType;

class SparkFileTransformBuilderTest {

    private static final String ORDER_1 = "<order id=\"1\"><item>pen</item></order>";

    private static final String ORDER_2 = "<order id=\"2\"><item>ink</item></order>";

    /**
     * The item element is never closed, so this order fails to map while the others succeed.
     */
    private static final String BAD_ORDER = "<order id=\"9\"><item>ink</order>";

    private final JavaSparkContext _sparkContext = SparkTestSupport.sparkContext();

    @TempDir
    Path _dir;

    private XmlFileTransformExample orderJob(String... orders) throws IOException {
        Path input = _dir.resolve("orders.xml");
        // The orders sit inside an <orders> wrapper, one per line, and the file ends with a
        // newline.
        Files.writeString(input, "<orders>\n" + String.join("\n", orders) + "\n</orders>\n");
        XmlFileTransformExample job = new XmlFileTransformExample();
        job.withComponentId("tHMapFile_1").withVersion("0.1");
        job.applyRuntimeConfig(30000, false, false, false);
        // The start tag "<order " has a trailing space, so the "<orders>" wrapper, whose next
        // character is 's', is never taken as the start of a record.
        job.withTransformConfig("/DEMO/Maps/orders/orders_map", StorageLevel.MEMORY_ONLY()).withInputConfig(
                TdmSparkConfig.create(input.toString(), SignatureType.START_END).withStartTag("<order ", false)
                        .withEndTag("</order>", false));
        return job;
    }

    private static List<String> texts(XmlFileTransformExample job, String filterKey) {
        // The RDD's order depends on partitions, so the texts are sorted before being compared
        // with the expected lists.
        return job.getOutputRddMap().get(filterKey).map(Object::toString).collect().stream().sorted()
                .collect(Collectors.toList());
    }

    @Test
    void splitFileIsMappedToTextFolderAndRdd() throws IOException {
        XmlFileTransformExample job = orderJob(ORDER_1, ORDER_2);
        Path folder = _dir.resolve("text");
        // A null folder keeps the output as an RDD. A non-null folder writes the output there.
        job.withOutputConfig("text", folder.toString(), "/orders/text", (String) null)
                .withOutputConfig("rdd", null, "/orders/rdd", (String) null);
        job.build(_sparkContext);

        assertEquals(List.of(ORDER_1, ORDER_2), SparkTestSupport.readTextFolder(folder));
        assertEquals(List.of(ORDER_1, ORDER_2), texts(job, "rdd"));
        // Only the RDD output appears in the map; the text folder output has no entry.
        assertEquals(1, job.getOutputRddMap().size());
    }

    @Test
    void rddOutputsAreOneUnfilteredOrSeveralFilteredByKeyAndPersisted() throws IOException {
        // Starts from no persisted RDDs, since the context is shared with earlier tests.
        _sparkContext.getPersistentRDDs().values().forEach(rdd -> rdd.unpersist(true));
        XmlFileTransformExample single = orderJob(ORDER_1, ORDER_2);
        single.withOutputConfig("orders", null, "/orders", OrderText.SCHEMA$.toString());
        single.build(_sparkContext);
        // A single RDD output is not persisted.
        assertTrue(_sparkContext.getPersistentRDDs().isEmpty());
        // A schema naming a specific record class gives OrderText objects rather than strings.
        List<Object> records = List.copyOf(single.getOutputRddMap().get("orders").collect());
        assertEquals(List.of(ORDER_1, ORDER_2),
                records.stream().map(r -> ((OrderText) r).text.toString()).sorted().collect(Collectors.toList()));

        XmlFileTransformExample several = orderJob(ORDER_1, ORDER_2);
        several.withOutputConfig("first", null, "/orders/first", (String) null).withOutputConfig("second", null,
                "/orders/second", (String) null);
        several.build(_sparkContext);
        // With two RDD outputs, exactly one RDD is persisted; both outputs then filter it by their
        // key.
        assertEquals(1, _sparkContext.getPersistentRDDs().size());
        assertEquals(List.of(ORDER_1, ORDER_2), texts(several, "first"));
        assertEquals(List.of(ORDER_1, ORDER_2), texts(several, "second"));
        // Unpersists again so the shared context does not carry this RDD into later tests.
        _sparkContext.getPersistentRDDs().values().forEach(rdd -> rdd.unpersist(true));
    }

    @Test
    void rejectRowHoldsTheFailedRecordWhileGoodRecordsReachTheMainOutput() throws IOException {
        XmlFileTransformExample job = orderJob(ORDER_1, BAD_ORDER, ORDER_2);
        job.withOutputConfig("orders", null, "/orders", (String) null).withOutputConfig("rejects", null, null,
                RejectRecord.SCHEMA$.toString(), RowDetails.RowType.REJECT);
        job.build(_sparkContext);

        // The good orders still reach the main output although BAD_ORDER failed.
        assertEquals(List.of(ORDER_1, ORDER_2), texts(job, "orders"));
        List<Object> rejects = List.copyOf(job.getOutputRddMap().get("rejects").collect());
        assertEquals(1, rejects.size());
        RejectRecord reject = (RejectRecord) rejects.get(0);
        // "<orders>\n" is 9 characters and ORDER_1 plus its newline is 39, so BAD_ORDER starts at
        // offset 48.
        long offset = ("<orders>\n" + ORDER_1 + "\n").length();
        // The reject keeps the failed record's raw bytes, decoded here as UTF-8.
        assertEquals(BAD_ORDER, StandardCharsets.UTF_8.decode(reject.inputRecord).toString());
        assertEquals(offset, reject.recordId);
        // BAD_ORDER is 31 ASCII characters, so the message begins "...offset 48 and holds 31
        // bytes" followed by a newline.
        assertTrue(reject.errorMessage.toString().startsWith(
                "Failed to transform the record that starts at offset " + offset + " and holds " + BAD_ORDER.length() + " bytes\n"),
                reject.errorMessage.toString());
    }

    @Test
    void avroAndBinaryFoldersAreWritten() throws IOException {
        XmlFileTransformExample job = orderJob(ORDER_1, ORDER_2);
        Path avroFolder = _dir.resolve("avro");
        Path binaryFolder = _dir.resolve("binary");
        job.withOutputConfig("avro", avroFolder.toString(), "/orders/avro", OrderText.SCHEMA$.toString())
                .withOutputConfig("binary", binaryFolder.toString(), "/orders/binary", true);
        job.build(_sparkContext);

        List<GenericRecord> records = SparkTestSupport.readAvroFolder(avroFolder);
        // The Avro part files carry the OrderText schema given for that output.
        assertEquals(OrderText.SCHEMA$, records.get(0).getSchema());
        assertEquals(List.of(ORDER_1, ORDER_2),
                records.stream().map(r -> r.get("text").toString()).sorted().collect(Collectors.toList()));
        assertEquals(List.of(ORDER_1, ORDER_2), SparkTestSupport.readTextFolder(binaryFolder));
    }

    @Test
    void avroContainerInputIsMapped() throws IOException {
        Schema schema = new Schema.Parser().parse(SparkTestSupport.ORDER_SCHEMA);
        String input = SparkTestSupport.writeAvro(_dir.resolve("orders.avro"),
                SparkTestSupport.record(schema, 1, "item1"), SparkTestSupport.record(schema, 2, "item2"));
        Path avroFolder = _dir.resolve("avro");
        // No orders are passed because the Avro container input set below replaces the XML file
        // input.
        XmlFileTransformExample job = orderJob();
        job.withInputConfig(TdmSparkConfig.create(input, SignatureType.NONE));
        job.withOutputConfig("orders", null, "/orders", (String) null).withOutputConfig("avro", avroFolder.toString(),
                "/orders/avro", schema.toString());
        job.build(_sparkContext);

        // Each Avro input record reaches the map as its JSON text, in the form that
        // GenericRecord.toString prints.
        List<String> orders = List.of("{\"id\": 1, \"item\": \"item1\"}", "{\"id\": 2, \"item\": \"item2\"}");
        assertEquals(orders, texts(job, "orders"));
        assertEquals(orders, SparkTestSupport.readAvroFolder(avroFolder).stream().map(Object::toString).sorted()
                .collect(Collectors.toList()));
    }

    @Test
    void emptyAndSchemeOnlyFoldersFailTogetherBeforeAnySave() throws IOException {
        XmlFileTransformExample job = orderJob(ORDER_1);
        Path good = _dir.resolve("good");
        // Four paths: one valid, one empty, and two that hold only a scheme.
        job.withOutputPath(good.toString()).withOutputPath("").withOutputPath("hdfs://").withOutputPath("file:");

        // All invalid folders are reported together in one IOException. Each is listed with its
        // rowId, which is the path as given.
        IOException e = assertThrows(IOException.class, () -> job.build(_sparkContext));
        assertTrue(e.getMessage().startsWith("Invalid output folders: "), e.getMessage());
        assertTrue(e.getMessage().contains("an empty folder (rowId=)"), e.getMessage());
        assertTrue(e.getMessage().contains("hdfs:// holds the scheme hdfs and no path (rowId=hdfs://)"), e.getMessage());
        assertTrue(e.getMessage().contains("file: holds the scheme file and no path (rowId=file:)"), e.getMessage());
        // The valid folder does not exist afterwards, so validation ran before any output was
        // saved.
        assertFalse(Files.exists(good));
    }

    @Test
    void s3FoldersLoseTheCommitterKeyAndFailFastOnlyWhenAsked() throws IOException {
        Configuration conf = _sparkContext.hadoopConfiguration();
        String committerKey = "mapreduce.outputcommitter.factory.scheme.s3a";
        try {
            // A committer factory for the s3a scheme is set first, so the test can check that the
            // job removes it.
            conf.set(committerKey, "org.example.Committer");
            XmlFileTransformExample goesAhead = orderJob(ORDER_1);
            goesAhead.withOutputPath("s3a://bucket/orders");
            // Without the failfast flag the job goes ahead, and the save to the unreachable bucket
            // fails with some other error than the connection check.
            Exception saveError = assertThrows(Exception.class, () -> goesAhead.build(_sparkContext));
            assertFalse(saveError.getMessage().startsWith("Unable to connect"), saveError.getMessage());
            // The committer key for s3a is gone from the shared configuration once the job has
            // run.
            assertNull(conf.get(committerKey));

            // With failfast set, the job checks the S3 connection up front and fails with an
            // IOException naming the folder.
            conf.setBoolean("talend.dataflow.s3.failfast", true);
            XmlFileTransformExample unreachable = orderJob(ORDER_1);
            unreachable.withOutputPath("s3a://bucket/orders");
            IOException e = assertThrows(IOException.class, () -> unreachable.build(_sparkContext));
            assertTrue(e.getMessage().startsWith("Unable to connect to S3 for the output folder s3a://bucket/orders: "),
                    e.getMessage());

            XmlFileTransformExample malformed = orderJob(ORDER_1);
            // The space in the host makes the URI invalid. This is reported as an invalid S3 URI
            // rather than as a connection failure.
            malformed.withOutputPath("s3a://my bucket/orders");
            e = assertThrows(IOException.class, () -> malformed.build(_sparkContext));
            assertTrue(e.getMessage().startsWith("Invalid S3 URI for the output folder s3a://my bucket/orders: "),
                    e.getMessage());
        } finally {
            // The configuration belongs to the shared context, so both keys are removed whatever
            // the outcome.
            conf.unset(committerKey);
            conf.unset("talend.dataflow.s3.failfast");
        }
    }

    /**
     * The local file system under the s3a scheme, which notes whether it was closed.
     */
    public static class BucketFileSystem extends RawLocalFileSystem {

        /**
         * Set by close, so the test can tell whether the job closed the shared instance.
         */
        boolean _closed;

        @Override
        public URI getUri() {
            // Reports the s3a bucket URI while reading and writing the local disk.
            return URI.create("s3a://bucket/");
        }

        @Override
        public void close() throws IOException {
            _closed = true;
            super.close();
        }
    }

    @Test
    void s3CheckLeavesTheSharedFileSystemOpen() throws IOException {
        Configuration conf = _sparkContext.hadoopConfiguration();
        conf.set("fs.s3a.impl", BucketFileSystem.class.getName());
        BucketFileSystem shared = (BucketFileSystem) FileSystem.get(URI.create("s3a://bucket/"), conf);
        try {
            XmlFileTransformExample job = orderJob(ORDER_1);
            Path folder = _dir.resolve("s3");
            // The folder is an absolute local path, so under the s3a URI the part files land in
            // that local folder.
            job.withOutputPath("s3a://bucket" + folder);
            job.build(_sparkContext);

            // The job's S3 check must not close the cached instance, since other users of the
            // cache share it.
            assertFalse(shared._closed);
            assertEquals(List.of(ORDER_1), SparkTestSupport.readTextFolder(folder));
        } finally {
            conf.unset("fs.s3a.impl");
            // The cached instance is closed here, once the test is done with it.
            shared.close();
        }
    }
}
