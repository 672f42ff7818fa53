/*
 * Builds record readers that find records by a starting tag, bounded by minimum and maximum record
 * lengths and a footer length, all kept in the Hadoop configuration. The static setters fill the
 * job configuration. createRecordReader reads the values back for each split, substitutes
 * TdmSparkConfig defaults for unset lengths, and wraps the factory's start-with iterator in a
 * BytesRecordIterationReader.
 */
package org.talend.transform.dataflow.spark.input.format;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.talend.transform.dataflow.api.TdmSparkConfig;
import org.talend.transform.dataflow.spark.input.BytesRecordIterationReader;
import org.talend.transform.record.IRecordIterator;
import org.talend.transform.record.RecordIteratorFactory;

public class StartWithSignatureInputFormat extends FileInputFormat<LongWritable, BytesWritable> {

    private static final String CONFIG_START_TAG = "talend.transform.start.tag";

    /**
     * These three key strings match FieldsSignatureInputFormat's public constants, so length
     * settings written through either class are read by both.
     */
    private static final String CONFIG_MIN_REC_LEN = "talend.transform.record.min.length";

    private static final String CONFIG_MAX_REC_LEN = "talend.transform.record.max.length";

    private static final String CONFIG_FOOTER_LEN = "talend.transform.record.footer.length";

    @Override
    public RecordReader<LongWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context) {
        Configuration config = context.getConfiguration();

        int minLength = config.getInt(CONFIG_MIN_REC_LEN, TdmSparkConfig.DEFAULT_MIN_REC_LEN);
        int maxLength = config.getInt(CONFIG_MAX_REC_LEN, TdmSparkConfig.DEFAULT_MAX_REC_LEN);
        int footer = config.getInt(CONFIG_FOOTER_LEN, TdmSparkConfig.DEFAULT_FOOTER_LEN);
        // The start tag has no default and reaches the factory as null when it was never set.
        String startTag = config.get(CONFIG_START_TAG);
        IRecordIterator recordIterator = RecordIteratorFactory.createStartWithRecordIterator(startTag, minLength, maxLength,
                footer);
        return new BytesRecordIterationReader(recordIterator);
    }

    public static final void setStartTag(Configuration config, String startTag) {
        config.set(CONFIG_START_TAG, startTag);
    }

    public static final void setMinRecLen(Configuration config, Integer len) {
        // Passing null keeps the current value. A length that was never set resolves to its
        // TdmSparkConfig default when the reader is created.
        if (null != len) {
            config.setInt(CONFIG_MIN_REC_LEN, len);
        }
    }

    public static final void setMaxRecLen(Configuration config, Integer len) {
        if (null != len) {
            config.setInt(CONFIG_MAX_REC_LEN, len);
        }
    }

    public static final void setFooterLen(Configuration config, Integer len) {
        if (null != len) {
            config.setInt(CONFIG_FOOTER_LEN, len);
        }
    }

}
