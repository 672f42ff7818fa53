/*
 * Splits a file into byte records that each begin with a start tag. createRecordReader reads the
 * start tag and the minimum, maximum and footer lengths from the configuration. It builds a
 * start-with iterator from them and wraps it in a BytesRecordIterationReader. The static setters
 * write those keys and must be applied to the job configuration before readers are created.
 */
package org.talend.transform.dataflow.hadoop.input.format;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.talend.transform.dataflow.api.TdmSparkConfig;
import org.talend.transform.dataflow.hadoop.input.BytesRecordIterationReader;
import org.talend.transform.record.IRecordIterator;
import org.talend.transform.record.RecordIteratorFactory;

/**
 * InputFormat for Record Iteration with a signature at the beginning of each record
 */
public class StartWithSignatureInputFormat extends FileInputFormat<LongWritable, BytesWritable> {

    @Override
    public RecordReader<LongWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context) {

        Configuration conf = context.getConfiguration();

        // Lengths that were never configured take the TdmSparkConfig defaults, so only the tag
        // strictly needs setting.
        int minRecLen = conf.getInt(InputFormatConstants.CONFIG_MIN_REC_LEN, TdmSparkConfig.DEFAULT_MIN_REC_LEN);
        int maxRecLen = conf.getInt(InputFormatConstants.CONFIG_MAX_REC_LEN, TdmSparkConfig.DEFAULT_MAX_REC_LEN);
        int footerLen = conf.getInt(InputFormatConstants.CONFIG_FOOTER_LEN, TdmSparkConfig.DEFAULT_FOOTER_LEN);

        // No default applies here; an unset tag is passed to the factory as null.
        String startTag = conf.get(InputFormatConstants.CONFIG_START_TAG);
        IRecordIterator recordIterator =
                RecordIteratorFactory.createStartWithRecordIterator(startTag, minRecLen, maxRecLen, footerLen);

        return new BytesRecordIterationReader(recordIterator);
    }

    /**
     * Stores the tag under the shared START_WITH key, not under the START_END tag keys.
     */
    public static final void setStartTag(Configuration conf, String startTag) {
        conf.set(InputFormatConstants.CONFIG_START_TAG, startTag);
    }

    /**
     * A null length is ignored, so the previous value or the default remains; the max and footer
     * setters behave the same way.
     */
    public static final void setMinRecLen(Configuration conf, Integer len) {
        if (null != len) {
            conf.setInt(InputFormatConstants.CONFIG_MIN_REC_LEN, len);
        }
    }

    public static final void setMaxRecLen(Configuration conf, Integer len) {
        if (null != len) {
            conf.setInt(InputFormatConstants.CONFIG_MAX_REC_LEN, len);
        }
    }

    public static final void setFooterLen(Configuration conf, Integer len) {
        if (null != len) {
            conf.setInt(InputFormatConstants.CONFIG_FOOTER_LEN, len);
        }
    }
}
