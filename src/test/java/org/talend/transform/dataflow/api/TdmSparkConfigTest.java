/*
 * Checks how TdmSparkConfig cuts a file into records for each signature type, seen through
 * getBytesRDD's pairs of start offset and record bytes. It also checks Avro reading and the
 * failure for a missing type. Inputs are written to temp files in ISO-8859-1, where every
 * character is one byte, so string indices in the expected lists are byte offsets. Tests that
 * change the shared Hadoop configuration undo it in a finally block, so later tests read with the
 * defaults.
 */
package org.talend.transform.dataflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.dataflow.SparkTestSupport;
import org.talend.transform.signature.SignatureType;

class TdmSparkConfigTest {

    private final JavaSparkContext _sparkContext = SparkTestSupport.sparkContext();

    @TempDir
    Path _dir;

    private String write(byte[] data) throws IOException {
        Path file = Files.createTempFile(_dir, "input", ".dat");
        Files.write(file, data);
        return file.toString();
    }

    private String write(String data) throws IOException {
        return write(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The records as "offset:value", in file order.
     */
    private List<String> records(TdmSparkConfig config) throws IOException {
        JavaPairRDD<LongWritable, BytesWritable> rdd = config.getBytesRDD(_sparkContext);
        // copyBytes takes only the valid length of the BytesWritable, whose backing array can be
        // longer than the record.
        return rdd.map(r -> r._1.get() + ":" + new String(r._2.copyBytes(), StandardCharsets.ISO_8859_1)).collect();
    }

    /**
     * Prefixes each value with a four-byte descriptor whose second byte holds the value's length
     * plus the descriptor's own four bytes. For example, "abc" becomes 0, 7, 0, 0 followed by abc;
     * the length is only right while it fits in that byte.
     */
    private static byte[] variableRecords(String... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String value : values) {
            out.writeBytes(new byte[] { 0, (byte) (value.length() + 4), 0, 0 });
            out.writeBytes(value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return out.toByteArray();
    }

    @Test
    void fixedLengthRecordsAreKeyedByByteOffset() throws IOException {
        // Three records of four bytes each start at 0, 4 and 8.
        TdmSparkConfig config = TdmSparkConfig.create(write("AAAABBBBCCCC"), SignatureType.FIXED_LENGTH)
                .withMinRecLen(4);
        assertEquals(List.of("0:AAAA", "4:BBBB", "8:CCCC"), records(config));
    }

    @Test
    void separatorRecordsLoseTheSkippedLines() throws IOException {
        // Skipping one line drops "id", and separators are not part of records, so a1 starts at 3,
        // b22 at 6 and c3 at 10.
        TdmSparkConfig config = TdmSparkConfig.create(write("id|a1|b22|c3"), SignatureType.SEPARATOR)
                .withSeparator("|").withSkiplines(1);
        assertEquals(List.of("3:a1", "6:b22", "10:c3"), records(config));
    }

    @Test
    void fieldsSignatureRecordsHonourMinMaxAndFooterLengths() throws IOException {
        // "--" before the first signature is skipped. H02 at offset 5 is only 3 bytes past H01,
        // under the minimum of 5, so 2:H01H02xx runs 8 bytes to H03. The 13-byte H03 record is cut
        // to the maximum of 8, and the last 4 bytes are footer, leaving H04b.
        String data = "--" + "H01H02xx" + "H03aaaaaaaaaa" + "H04b" + "FOOT";
        TdmSparkConfig config = TdmSparkConfig.create(write(data), SignatureType.FIELDS).withSignature("H[0-9]{2}")
                .withMinRecLen(5).withMaxRecLen(8).withFooterLen(4);
        assertEquals(List.of("2:H01H02xx", "10:H03aaaaa", "23:H04b"), records(config));
    }

    @Test
    void startWithLiteralTagHonoursMinMaxAndFooterLengths() throws IOException {
        // The tag is literal, so "HX" at offset 8 starts nothing and 2:H.1xxxHXx stays at 9 bytes,
        // within 10. The 13-byte record at 11 is cut to 10, and the 4-byte footer is dropped from
        // the last record.
        String data = "--" + "H.1xxxHXx" + "H.3aaaaaaaaaa" + "H.4b" + "FOOT";
        TdmSparkConfig config = TdmSparkConfig.create(write(data), SignatureType.START_WITH).withStartTag("H.", false)
                .withMinRecLen(5).withMaxRecLen(10).withFooterLen(4);
        assertEquals(List.of("2:H.1xxxHXx", "11:H.3aaaaaaa", "24:H.4b"), records(config));
    }

    @Test
    void startWithRegexTagRunsToTheNextStartTag() throws IOException {
        // Each record runs from a regex match to the next match or the end of file: "head" is
        // skipped, <r1>aa starts at 4 and <r22>bb at 10.
        TdmSparkConfig config = TdmSparkConfig.create(write("head<r1>aa<r22>bb"), SignatureType.START_WITH)
                .withStartTag("<r[0-9]+>", true);
        assertEquals(List.of("4:<r1>aa", "10:<r22>bb"), records(config));
    }

    @Test
    void startEndTagsAreLiteralOrRegexAndReadWithTheHadoopEncoding() throws IOException {
        Configuration conf = _sparkContext.hadoopConfiguration();
        // é is one byte here, which puts the first <a> at 1 and the second, after a space and
        // another é, at 11.
        String file = write("\u00e9<a>1</a> \u00e9<a x=\"2\">2</a  >");
        try {
            conf.set("io.textfile.defaultEncoding", "ISO-8859-1");
            // Literal tags miss the second record, whose start tag has an attribute and whose end
            // tag has spaces.
            assertEquals(List.of("1:<a>1</a>"), records(TdmSparkConfig.create(file, SignatureType.START_END)
                    .withStartTag("<a>", false).withEndTag("</a>", false)));
            assertEquals(List.of("1:<a>1</a>", "11:<a x=\"2\">2</a  >"),
                    records(TdmSparkConfig.create(file, SignatureType.START_END)
                            .withStartTag("<a( [^>]*)?>", true).withEndTag("</a *>", true)));
            // The second start tag is 9 bytes long, over the maximum tag length of 5, so only the
            // first record is found.
            assertEquals(List.of("1:<a>1</a>"), records(TdmSparkConfig.create(file, SignatureType.START_END)
                    .withStartTag("<a( [^>]*)?>", true).withEndTag("</a *>", true).withMaxTagLen(5)));
        } finally {
            conf.unset("io.textfile.defaultEncoding");
        }
    }

    @Test
    void variableBlockedRecordsFollowTheirDescriptorsWithOrWithoutBlocks() throws IOException {
        // Keys are descriptor offsets: d occupies bytes 0 to 4, so abc's descriptor starts at 5.
        String unblocked = write(variableRecords("d", "abc"));
        assertEquals(List.of("0:d", "5:abc"),
                records(TdmSparkConfig.create(unblocked, SignatureType.VARIABLE_BLOCKED)));

        // Each block opens with its own four-byte descriptor. The first sits at 0 with its records
        // at 4 and 9; the second block's descriptor is at 17 and its record at 21.
        ByteArrayOutputStream blocked = new ByteArrayOutputStream();
        blocked.writeBytes(new byte[] { 0, 16, 0, 0 });
        blocked.writeBytes(variableRecords("d", "abcd"));
        blocked.writeBytes(new byte[] { 0, 10, 0, 0 });
        blocked.writeBytes(variableRecords("ef"));
        assertEquals(List.of("4:d", "9:abcd", "21:ef"), records(TdmSparkConfig
                .create(write(blocked.toByteArray()), SignatureType.VARIABLE_BLOCKED).withMaxBlkSize(16)));

        // abc's record length is 3 plus 4 = 7, over the maximum of 6, while d's 5 passes, so
        // reading fails at offset 5.
        Exception e = assertThrows(Exception.class, () -> records(
                TdmSparkConfig.create(unblocked, SignatureType.VARIABLE_BLOCKED).withMaxRecLen(6)));
        assertTrue(e.getMessage().contains("Record length 7 at offset 5 is not within [0, 6]"), e.getMessage());
    }

    @Test
    void noneReadsAnAvroContainerAndNullTypeFails() throws IOException {
        Schema schema = new Schema.Parser().parse(
                "{\"type\":\"record\",\"name\":\"Line\",\"fields\":[{\"name\":\"text\",\"type\":\"string\"}]}");
        String file = SparkTestSupport.writeAvro(_dir.resolve("lines.avro"), SparkTestSupport.record(schema, "one"),
                SparkTestSupport.record(schema, "two"));
        // NONE reads the file as an Avro container, and each datum prints in Avro's JSON form.
        assertEquals(List.of("{\"text\": \"one\"}", "{\"text\": \"two\"}"),
                TdmSparkConfig.create(file, SignatureType.NONE).getAvroRDD(_sparkContext)
                        .map(r -> r._1.datum().toString()).collect());

        IOException e = assertThrows(IOException.class,
                () -> TdmSparkConfig.create(file, null).getBytesRDD(_sparkContext));
        assertEquals("Invalid type of record split null", e.getMessage());
    }

    @Test
    void fileCutIntoSeveralSplitsYieldsEachRecordOnce() throws IOException {
        List<String> lines = new ArrayList<>();
        List<String> tagged = new ArrayList<>();
        StringBuilder separated = new StringBuilder();
        StringBuilder startEnd = new StringBuilder();
        // Each expected entry takes the builder's length before the append, which is the record's
        // start. line10 is at 60 because line0 to line9 take 6 bytes each, and <r>10</r> is at 80
        // because the first ten tagged records take 8 bytes each.
        for (int i = 0; i < 30; i++) {
            lines.add(separated.length() + ":line" + i);
            separated.append("line").append(i).append('\n');
            tagged.add(startEnd.length() + ":<r>" + i + "</r>");
            startEnd.append("<r>").append(i).append("</r>");
        }
        String separatedFile = write(separated.toString());
        String startEndFile = write(startEnd.toString());
        Configuration conf = _sparkContext.hadoopConfiguration();
        try {
            // A 16-byte split maximum cuts each file into many splits, so records cross split
            // boundaries; each record must still come out once.
            conf.setLong("mapreduce.input.fileinputformat.split.maxsize", 16);
            assertTrue(TdmSparkConfig.create(separatedFile, SignatureType.SEPARATOR).getBytesRDD(_sparkContext)
                    .getNumPartitions() > 10);
            // Only the file's first line is skipped, not the first line of each split.
            assertEquals(lines.subList(1, lines.size()),
                    records(TdmSparkConfig.create(separatedFile, SignatureType.SEPARATOR).withSkiplines(1)));
            assertEquals(tagged, records(TdmSparkConfig.create(startEndFile, SignatureType.START_END)
                    .withStartTag("<r>", false).withEndTag("</r>", false)));
            List<String> startWith = records(
                    TdmSparkConfig.create(startEndFile, SignatureType.START_WITH).withStartTag("<r>", false));
            // Each <r> follows straight after the previous </r>, so records that run to the next
            // start tag equal the start/end records.
            assertEquals(tagged, startWith);
            // A FIELDS signature of <r> cuts the same records as START_WITH.
            assertEquals(startWith, records(
                    TdmSparkConfig.create(startEndFile, SignatureType.FIELDS).withSignature("<r>")));
        } finally {
            conf.unset("mapreduce.input.fileinputformat.split.maxsize");
        }
    }
}
