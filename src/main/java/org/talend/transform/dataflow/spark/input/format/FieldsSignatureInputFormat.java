/*
 * Builds record readers that split a file with a fields-signature iterator, configured through
 * four Hadoop configuration keys. The static setters write those keys into a job configuration
 * before the job runs. createRecordReader later reads them back from the task context for each
 * split and passes the signature and length limits to RecordIteratorFactory. Any length key left
 * unset falls back to the matching TdmSparkConfig default, and the resulting iterator is wrapped
 * in a BytesRecordIterationReader.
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

public class FieldsSignatureInputFormat extends FileInputFormat<LongWritable, BytesWritable> {

    /**
     * These keys are public so callers can set or read them directly.
     * StartWithSignatureInputFormat also reads the same min, max and footer key strings.
     */
    public static final String CONFIG_SIG_VALUE = "talend.transform.sig.value";

    public static final String CONFIG_MIN_REC_LEN = "talend.transform.record.min.length";

    public static final String CONFIG_MAX_REC_LEN = "talend.transform.record.max.length";

    public static final String CONFIG_FOOTER_LEN = "talend.transform.record.footer.length";

    @Override
    public RecordReader<LongWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context) {
        Configuration config = context.getConfiguration();
        int minLength = config.getInt(CONFIG_MIN_REC_LEN, TdmSparkConfig.DEFAULT_MIN_REC_LEN);
        int maxLength = config.getInt(CONFIG_MAX_REC_LEN, TdmSparkConfig.DEFAULT_MAX_REC_LEN);
        int footer = config.getInt(CONFIG_FOOTER_LEN, TdmSparkConfig.DEFAULT_FOOTER_LEN);
        // No default is given here, so a signature that was never set reaches the factory as null.
        String fieldsSig = config.get(CONFIG_SIG_VALUE);
        IRecordIterator recordIterator = RecordIteratorFactory.createFieldsSignatureRecordIterator(fieldsSig, minLength, maxLength,
                footer);
        return new BytesRecordIterationReader(recordIterator);
    }

    public static final void setSignature(Configuration config, String signatureValue) {
        config.set(CONFIG_SIG_VALUE, signatureValue);
    }

    public static final void setMinRecLen(Configuration config, Integer len) {
        // A null length leaves any earlier value in place, so the default applies only when the
        // key was never set.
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
