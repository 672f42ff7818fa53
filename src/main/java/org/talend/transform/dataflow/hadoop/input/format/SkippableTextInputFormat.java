/*
 * Reads text split into lines, skipping a configured number of lines. Two static helpers store the
 * separator and the skip count in the job configuration. createRecordReader passes both to a
 * SkippableLineRecordReader for each split.
 */
package org.talend.transform.dataflow.hadoop.input.format;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.talend.transform.dataflow.hadoop.input.SkippableLineRecordReader;

public class SkippableTextInputFormat extends TextInputFormat {

    /**
     * A null separator writes nothing, leaving the key unset so that readers receive a null
     * delimiter.
     */
    public static final void configSeparator(Configuration conf, String separator) throws IOException {
        if (null != separator) {
            conf.set(InputFormatConstants.CONFIG_SEPARATOR, separator);
        }
    }
    
    /**
     * Always writes the count, so a later call replaces any earlier value.
     */
    public static final void configSkiplines(Configuration conf, int skiplines) throws IOException {
        conf.setInt(InputFormatConstants.CONFIG_SKIPLINES, skiplines);
    }


    public SkippableTextInputFormat() {
        super();
    }

    @Override
    public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) {
        String delimiter = context.getConfiguration().get(InputFormatConstants.CONFIG_SEPARATOR);
        // The skip count defaults to 0 when configSkiplines was never called.
        int skiplines = context.getConfiguration().getInt(InputFormatConstants.CONFIG_SKIPLINES, 0);
        return new SkippableLineRecordReader(delimiter, skiplines);
    }
}
