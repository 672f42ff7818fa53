/*
 * main runs one file job end to end on a local Spark context that is closed when its block ends.
 * It clears the output folder, then sets the component, runtime settings, map, input and two
 * outputs. It then calls build and prints the records of the output that has no folder. The two
 * overrides turn bytes or Avro input into output pairs: each passes every record through a
 * transformer from createTransformer and flattens the zero or more pairs it returns.
 */
package org.talend.transform.dataflow.example;

import java.io.IOException;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroWrapper;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.talend.transform.dataflow.api.SparkFileTransformBuilder;
import org.talend.transform.dataflow.api.TdmSparkConfig;
import org.talend.transform.dataflow.hadoop.transform.map.AbstractHadoopMapTransformer;
import org.talend.transform.signature.SignatureType;

/**
 * A caller of the file builder, as a generated Spark job would be: it maps each record of a file
 * through the transformer that the builder creates. Its main splits the orders file that ships
 * with it on the order tag, writes the orders as text under a folder and prints those of an RDD
 * output.
 */
public class XmlFileTransformExample extends SparkFileTransformBuilder {

    @Override
    protected JavaPairRDD<?, Text> buildSparkBytesTransformation(JavaPairRDD<LongWritable, BytesWritable> bytesRDD) {
        // Created once when the RDD graph is built and captured by the closure, rather than once
        // per record.
        AbstractHadoopMapTransformer<Object, Text> transformer = createTransformer();
        return bytesRDD.flatMapToPair(record -> transformer.transformBytesRecord(record).iterator());
    }

    @Override
    protected JavaPairRDD<?, Text> buildSparkAvroTransformation(
            JavaPairRDD<AvroWrapper<GenericRecord>, NullWritable> avroRDD) {
        AbstractHadoopMapTransformer<Object, Text> transformer = createTransformer();
        // Avro input is unwrapped from its AvroWrapper key; the NullWritable value carries
        // nothing.
        return avroRDD.flatMapToPair(record -> transformer.transformAvroRecord(record._1.datum()).iterator());
    }

    public static void main(String[] args) throws IOException {
        String outputFolder = "target/example/orders";
        // Two local threads, no web UI and a localhost driver let the example run on one machine
        // without a cluster.
        SparkConf sparkConf = new SparkConf().setMaster("local[2]").setAppName("XmlFileTransformExample")
                .set("spark.ui.enabled", "false").set("spark.driver.host", "localhost");
        try (JavaSparkContext sparkContext = new JavaSparkContext(sparkConf)) {
            // Recursive delete, so each run starts from an empty output folder.
            FileSystem.get(sparkContext.hadoopConfiguration()).delete(new Path(outputFolder), true);

            XmlFileTransformExample job = new XmlFileTransformExample();
            job.withComponentId("tHMapFile_1").withVersion("0.1");
            job.applyRuntimeConfig(30000, false, false, false);
            job.withTransformConfig("/DEMO/Maps/orders/orders_map", StorageLevel.MEMORY_ONLY())
                    .withInputConfig(TdmSparkConfig.create("src/test/resources/example/orders.xml", SignatureType.START_END)
                            .withStartTag("<order ", false).withEndTag("</order>", false))
                    .withOutputConfig("text", outputFolder, "/orders/text", (String) null)
                    .withOutputConfig("rdd", null, "/orders/rdd", (String) null);
            job.build(sparkContext);

            // collect brings every record to the driver, which suits a small example file.
            for (String order : job.getOutputRddMap().get("rdd").map(Object::toString).collect()) {
                System.out.println(order);
            }
        }
    }
}
