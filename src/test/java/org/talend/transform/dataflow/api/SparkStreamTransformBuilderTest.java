/*
 * Checks that the stream builder maps a queue stream of order records to one output stream per
 * configured output, whether the records come plain or as pairs keyed by NullWritable, and that
 * any other input object fails the build. run builds the job and registers a foreachRDD on each
 * output stream that collects "key:text" strings. It then starts the streaming context and polls
 * until the expected count arrives or 30 seconds pass. Finally it stops streaming but keeps the
 * SparkContext. Each scenario makes its own JavaStreamingContext, since Spark cannot restart one
 * that has been stopped.
 */
package org.talend.transform.dataflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.io.NullWritable;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.junit.jupiter.api.Test;
import org.talend.transform.dataflow.SparkTestSupport;
import org.talend.transform.dataflow.callers.RecordStreamTransform;

import scala.Tuple2;

class SparkStreamTransformBuilderTest {

    private final JavaSparkContext _sparkContext = SparkTestSupport.sparkContext();

    private static RecordStreamTransform job() {
        RecordStreamTransform job = new RecordStreamTransform();
        job.withComponentId("tHMap_1").withVersion("0.1");
        job.applyRuntimeConfig(30000, true, false, false);
        job.withTransformConfig("/DEMO/Maps/orders/orders_map", null);
        return job;
    }

    /**
     * A queue stream of one batch of payload records.
     */
    private JavaDStream<GenericRecord> orders(JavaStreamingContext streamingContext) {
        Queue<JavaRDD<GenericRecord>> batches = new LinkedList<>();
        // One RDD holds ORDER_1 and ORDER_2, so the stream carries both records in a single batch.
        batches.add(SparkRddTransformBuilderTest.records(_sparkContext, SparkRddTransformBuilderTest.STRING_PAYLOAD,
                SparkRddTransformBuilderTest.ORDER_1, SparkRddTransformBuilderTest.ORDER_2));
        return streamingContext.queueStream(batches);
    }

    /**
     * Builds the job and runs its streams until they gave the expected number of records.
     * 
     * @return "filter key:record" of each record, sorted
     */
    private List<String> run(RecordStreamTransform job, JavaStreamingContext streamingContext, int expected)
            throws Exception {
        job.build(_sparkContext);
        // Synchronized because the foreachRDD callbacks add from Spark's streaming thread while
        // the test thread reads the size.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // Output operations must be registered before start, as Spark rejects new ones on a
        // running context.
        job.getOutputStreamMap().forEach((filterKey, stream) -> stream.foreachRDD(
                rdd -> rdd.map(Object::toString).collect().forEach(text -> received.add(filterKey + ":" + text))));
        streamingContext.start();
        // Polls every 50 ms; on a timeout the shorter list is returned, and the caller's
        // assertEquals then shows what did arrive.
        for (long end = System.currentTimeMillis() + 30000; received.size() < expected
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        // Leaves the SparkContext running so later scenarios can reuse it, and stops gracefully so
        // queued batches finish first.
        streamingContext.stop(false, true);
        List<String> sorted = new ArrayList<>(received);
        // Sorting removes any dependence on batch and output order, so two outputs of two records
        // compare as first:ORDER_1, first:ORDER_2, second:ORDER_1, second:ORDER_2.
        Collections.sort(sorted);
        return sorted;
    }

    @Test
    void streamsAndPairStreamsAreMappedToOneStreamPerRow() throws Exception {
        JavaStreamingContext streamingContext = new JavaStreamingContext(_sparkContext, Durations.milliseconds(100));
        RecordStreamTransform job = job();
        job.withInputConfig("in", "/orders/order", orders(streamingContext), null, true);
        job.withOutputConfig("first", "/out/first", null).withOutputConfig("second", "/out/second", null);
        assertEquals(List.of("first:" + SparkRddTransformBuilderTest.ORDER_1, "first:" + SparkRddTransformBuilderTest.ORDER_2,
                "second:" + SparkRddTransformBuilderTest.ORDER_1, "second:" + SparkRddTransformBuilderTest.ORDER_2),
                run(job, streamingContext, 4));

        JavaStreamingContext pairContext = new JavaStreamingContext(_sparkContext, Durations.milliseconds(100));
        RecordStreamTransform pairJob = job();
        pairJob.withInputConfig("in", "/orders/order",
                orders(pairContext).mapToPair(record -> new Tuple2<>(NullWritable.get(), record)), null, true);
        pairJob.withOutputConfig("out", "/out", null);
        assertEquals(List.of("out:" + SparkRddTransformBuilderTest.ORDER_1, "out:" + SparkRddTransformBuilderTest.ORDER_2),
                run(pairJob, pairContext, 2));
    }

    @Test
    void anyOtherInputIsUnsupported() {
        RecordStreamTransform job = job();
        // A String is neither a stream nor a pair stream, so build fails with an IOException whose
        // message ends with the object's text.
        job.withInputConfig("in", "/orders/order", "not a stream", null, true);
        IOException e = assertThrows(IOException.class, () -> job.build(_sparkContext));
        assertEquals("Unsupported input data type: not a stream", e.getMessage());
    }
}
