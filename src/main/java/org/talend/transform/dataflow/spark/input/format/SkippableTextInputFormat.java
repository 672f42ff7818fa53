/*
 * Builds record readers that split a file on a configured separator after skipping a configured
 * number of lines, storing both settings in the Hadoop configuration. configSeparator and
 * configSkiplines are called on the job configuration before the job runs. createRecordReader
 * reads them back for each split and wraps the factory's separator iterator in a
 * BytesRecordIterationReader.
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

public class SkippableTextInputFormat extends FileInputFormat<LongWritable, BytesWritable> {

    private static final String CONFIG_SEPARATOR = "talend.transform.separator.value";

    private static final String CONFIG_SKIPLINES = "talend.transform.skiplines.value";

    public static final void configSeparator(Configuration config, String separator) throws IOException {
        // A null separator leaves the key as it was; if the key was never set, the reader passes
        // null to the factory.
        if (null != separator) {
            config.set(CONFIG_SEPARATOR, separator);
        }
    }

    public static final void configSkiplines(Configuration config, int skiplines) throws IOException {
        config.setInt(CONFIG_SKIPLINES, skiplines);
    }

    @Override
    public RecordReader<LongWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context) {
        String delimiter = context.getConfiguration().get(CONFIG_SEPARATOR);
        // Skipping defaults to 0 lines when configSkiplines was never called.
        int skiplines = context.getConfiguration().getInt(CONFIG_SKIPLINES, 0);
        IRecordIterator recordIterator = RecordIteratorFactory.createSeparateRecordIterator(delimiter, skiplines);
        return new BytesRecordIterationReader(recordIterator);
    }

}
