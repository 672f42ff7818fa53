package org.talend.transform.dataflow;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;

/**
 * The local Spark context that the tests share, the Avro files that jobs read and the reading of
 * the folders that jobs write.
 */
public final class SparkTestSupport {

    public static final String ORDER_SCHEMA = "{\"type\":\"record\",\"name\":\"Order\",\"fields\":"
            + "[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"item\",\"type\":\"string\"}]}";

    private SparkTestSupport() {
    }

    /**
     * A record schema of one field, the payload, of the given type.
     */
    public static Schema payloadSchema(String type) {
        return new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Payload\",\"fields\":[{\"name\":\"content\","
                + "\"type\":\"" + type + "\"}]}");
    }

    public static synchronized JavaSparkContext sparkContext() {
        SparkConf sparkConf = new SparkConf().setMaster("local[2]").setAppName("dataflow-tests")
                .set("spark.ui.enabled", "false").set("spark.driver.host", "localhost")
                .set("spark.driver.bindAddress", "127.0.0.1");
        return JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(sparkConf));
    }

    /**
     * The lines of the part files of a text output folder, sorted.
     */
    public static List<String> readTextFolder(Path folder) throws IOException {
        List<String> lines = new ArrayList<>();
        try (DirectoryStream<Path> parts = Files.newDirectoryStream(folder, "part-*")) {
            for (Path part : parts) {
                lines.addAll(Files.readAllLines(part));
            }
        }
        Collections.sort(lines);
        return lines;
    }

    /**
     * The records of the part files of an Avro output folder.
     */
    public static List<GenericRecord> readAvroFolder(Path folder) throws IOException {
        List<GenericRecord> records = new ArrayList<>();
        try (DirectoryStream<Path> parts = Files.newDirectoryStream(folder, "part-*")) {
            for (Path part : parts) {
                try (DataFileReader<GenericRecord> reader = new DataFileReader<>(part.toFile(),
                        new GenericDatumReader<>())) {
                    reader.forEach(records::add);
                }
            }
        }
        return records;
    }

    public static GenericRecord record(Schema schema, Object... values) {
        GenericData.Record record = new GenericData.Record(schema);
        for (int i = 0; i < values.length; i++) {
            record.put(i, values[i]);
        }
        return record;
    }

    /**
     * Writes the records, all of one schema, to an Avro container file.
     * 
     * @return the file's path
     */
    public static String writeAvro(Path file, GenericRecord... records) throws IOException {
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>())) {
            writer.create(records[0].getSchema(), file.toFile());
            for (GenericRecord record : records) {
                writer.append(record);
            }
        }
        return file.toString();
    }

    /**
     * The messages of the exception and of its causes, one a line.
     */
    public static String causeMessages(Throwable e) {
        StringBuilder messages = new StringBuilder();
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            messages.append(cause.getMessage()).append('\n');
        }
        return messages.toString();
    }
}
