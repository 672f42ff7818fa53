/*
 * Builds record readers that cut records between a start tag and an end tag, both stored as
 * strings in the Hadoop configuration. setStartTag and setEndTag write the pair into the job
 * configuration. createRecordReader reads the pair back for each split, builds the factory's
 * start/end iterator, and wraps it in a BytesRecordIterationReader.
 */
package org.talend.transform.dataflow.spark.input.format;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.talend.transform.dataflow.spark.input.BytesRecordIterationReader;
import org.talend.transform.record.IRecordIterator;
import org.talend.transform.record.RecordIteratorFactory;

public class StartEndInputFormat extends FileInputFormat<LongWritable, BytesWritable> {

    private static final String START_TAG_KEY = "config.record.start.tag";

    private static final String END_TAG_KEY = "config.record.end.tag";

    public static final void setStartTag(Configuration config, String tag) {
        config.set(START_TAG_KEY, tag);
    }

    public static final void setEndTag(Configuration config, String tag) {
        config.set(END_TAG_KEY, tag);
    }

    public RecordReader<LongWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context)
            throws IOException {
        Configuration config = context.getConfiguration();
        // Neither tag has a default, so a tag that was never set reaches the factory as null.
        String startTag = config.get(START_TAG_KEY);
        String endTag = config.get(END_TAG_KEY);
        IRecordIterator recordIterator = RecordIteratorFactory.createStartEndRecordIterator(startTag, endTag);
        return new BytesRecordIterationReader(recordIterator);
    }

}
