package org.talend.transform.dataflow.hadoop.input.format;

import java.io.IOException;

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
import org.talend.transform.record.startend.CharRecordIterator;

/**
 * InputFormat for Record Iteration with start and end tag
 */
public class StartEndInputFormat extends FileInputFormat<LongWritable, BytesWritable> {

    /**
     * Method to set the start tag
     * 
     * @param conf the hadoop configuration
     * @param tag the tag
     * @param isRegex if the tag is a regex 
     */
    public static final void setStartTag(Configuration conf, String tag, boolean isRegex) {
        // The start tag is written without a null check, unlike the end tag.
        conf.set(InputFormatConstants.START_TAG_KEY, tag);
        conf.setBoolean(InputFormatConstants.START_REGEX, isRegex);
    }

    /**
     * Method to set the end tag
     * 
     * @param conf the hadoop configuration
     * @param tag the tag
     * @param isRegex if the tag is a regex 
     */
    public static final void setEndTag(Configuration conf, String tag, boolean isRegex) {
        // A null end tag leaves END_TAG_KEY as it was, but the regex flag is still written.
        if (null != tag) {
            conf.set(InputFormatConstants.END_TAG_KEY, tag);
        }
        conf.setBoolean(InputFormatConstants.END_REGEX, isRegex);
    }

    @Override
    public RecordReader<LongWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context)
            throws IOException {
        Configuration conf = context.getConfiguration();

        // The factory must return a CharRecordIterator, because the result is cast to one to set
        // the encoding. Both regex flags default to false.
        IRecordIterator recordIterator = RecordIteratorFactory.createStartEndRecordIterator(
                conf.get(InputFormatConstants.START_TAG_KEY),
                conf.get(InputFormatConstants.END_TAG_KEY), 
                conf.getBoolean(InputFormatConstants.START_REGEX, false),
                conf.getBoolean(InputFormatConstants.END_REGEX, false),
                conf.getInt(InputFormatConstants.MAX_TAG_LEN_KEY, TdmSparkConfig.DEFAULT_MAX_TAG_LEN));
        
        // use the hadoop encoding to read
        ((CharRecordIterator)recordIterator).setEncoding(conf.get(InputFormatConstants.IO_TEXTFILE_ENCODING));

        // The iterator is built with the start position and length of the split only later, in
        // BytesRecordIterationReader.initialize().
        return new BytesRecordIterationReader(recordIterator);
    }
}
