/*
 * Splits a file into variable blocked records, reusing the parent's length setters through
 * inheritance. Its reader takes the maximum block size and the minimum and maximum record lengths
 * from the configuration. It ignores the parent's signature and footer keys even though their
 * setters are inherited.
 */
package org.talend.transform.dataflow.hadoop.input.format;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.talend.transform.dataflow.api.TdmSparkConfig;
import org.talend.transform.dataflow.hadoop.input.BytesRecordIterationReader;
import org.talend.transform.record.IRecordIterator;
import org.talend.transform.record.RecordIteratorFactory;

public class VariableBlockedSignatureInputFormat extends FieldsSignatureInputFormat {

    @Override
    public RecordReader<LongWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context) {

        Configuration conf = context.getConfiguration();

        int minRecLen = conf.getInt(InputFormatConstants.CONFIG_MIN_REC_LEN, TdmSparkConfig.DEFAULT_MIN_REC_LEN);
        int maxRecLen = conf.getInt(InputFormatConstants.CONFIG_MAX_REC_LEN, TdmSparkConfig.DEFAULT_MAX_REC_LEN);
        // The block size falls back to TdmSparkConfig.DEFAULT_MAX_BLK_SIZE when setMaxBlkSize was
        // never called.
        int maxBlkSize = conf.getInt(InputFormatConstants.CONFIG_MAX_BLK_SIZE, TdmSparkConfig.DEFAULT_MAX_BLK_SIZE);

        // Argument order differs from the parent: block size comes first, then the minimum and
        // maximum lengths, with no signature or footer.
        IRecordIterator recordIterator = RecordIteratorFactory.createVariableBlockedSignatureRecordIterator(maxBlkSize, minRecLen, maxRecLen);

        return new BytesRecordIterationReader(recordIterator);
    }
    
    /**
     * A null size writes nothing, leaving any earlier value or the default in place.
     */
    public static final void setMaxBlkSize(Configuration conf, Integer len) {
        if (null != len) {
            conf.setInt(InputFormatConstants.CONFIG_MAX_BLK_SIZE, len);
        }
    }

}
