/*
 * Reads binary files as records of one configured length. It uses FixedLengthRecordReader so that
 * keys are byte offsets rather than record indexes. setFixedRecLen must store the length under the
 * parent's property before readers are built.
 */
package org.talend.transform.dataflow.hadoop.input.format;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.spark.input.FixedLengthBinaryInputFormat;
import org.talend.transform.dataflow.hadoop.input.FixedLengthRecordReader;

/**
 * {@link FixedLengthBinaryInputFormat} whose record keys are byte positions.
 */
public class FixedLengthInputFormat extends FixedLengthBinaryInputFormat{

    public FixedLengthInputFormat() {
        super();
    }

    /**
     * Writes under the parent's own record-length property, so the parent's getRecordLength finds
     * it; a null length leaves the property untouched.
     */
    public static final void setFixedRecLen(Configuration conf, Integer len) {
        if (null != len) {
            conf.setInt(RECORD_LENGTH_PROPERTY(), len);
        }
    }
    
    @Override
    public RecordReader<LongWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context) {
        // The same length that sizes the records is handed to the reader to scale each key.
        int len = FixedLengthBinaryInputFormat.getRecordLength(context);
        return new FixedLengthRecordReader(len);
    }
}
