/*
 * Collects the settings for one input path and record-split strategy and turns them into a Spark
 * pair RDD of offset keys and record bytes. A caller starts with create, which fills the numeric
 * limits from the public static defaults, then chains the with methods, each of which changes this
 * instance and returns it. getBytesRDD reads the fields at call time and copies them into a
 * private Hadoop Configuration through the static setters of the input format chosen by splitType.
 * It then opens the file with Spark's new Hadoop API, while getAvroRDD ignores every split setting
 * and reads the path as Avro.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroInputFormat;
import org.apache.avro.mapred.AvroWrapper;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.talend.transform.dataflow.hadoop.func.TextToBytesPairFunction;
import org.talend.transform.dataflow.hadoop.input.format.FieldsSignatureInputFormat;
import org.talend.transform.dataflow.hadoop.input.format.FixedLengthInputFormat;
import org.talend.transform.dataflow.hadoop.input.format.InputFormatConstants;
import org.talend.transform.dataflow.hadoop.input.format.SkippableTextInputFormat;
import org.talend.transform.dataflow.hadoop.input.format.StartEndInputFormat;
import org.talend.transform.dataflow.hadoop.input.format.StartWithSignatureInputFormat;
import org.talend.transform.dataflow.hadoop.input.format.VariableBlockedSignatureInputFormat;
import org.talend.transform.signature.SignatureType;

public class TdmSparkConfig {

    /**
     * The DEFAULT_ values are public and not final, so reassigning one changes what every later
     * create call starts from, but not configs already built.
     */
    public static int             DEFAULT_SKIP_LINES    = 0;

    public static int             DEFAULT_MIN_REC_LEN   = 0;

    /**
     * 4 * 1024 * 1024 is 4,194,304; create uses it as the initial maxRecLen.
     */
    public static int             DEFAULT_MAX_REC_LEN   = 4 * 1024 * 1024;

    /**
     * 1024 * 1024 is 1,048,576; it is copied into maxTagLen when an instance is constructed, since
     * that field is not a constructor parameter.
     */
    public static int             DEFAULT_MAX_TAG_LEN   = 1024 * 1024;

    public static int             DEFAULT_FOOTER_LEN    = 0;

    /**
     * create gives this to maxBlkSize, and only the VARIABLE_BLOCKED branch reads it.
     */
    public static int             DEFAULT_MAX_BLK_SIZE  = -1;

    public String                 inputPath;

    /**
     * Selects the branch in getBytesRDD; a null or unhandled value makes that method throw
     * IOException.
     */
    public SignatureType          splitType;

    public Integer                skiplines;

    public Integer                minRecLen;

    public Integer                maxRecLen;

    public Integer                maxBlkSize;

    public Integer                footerLen;

    public String                 signature;

    public String                 separator;

    public String                 startTag;

    public String                 endTag;

    /**
     * With START_WITH, true sends the split to StartEndInputFormat instead of
     * StartWithSignatureInputFormat.
     */
    public boolean                isRegexStart          = false;

    public boolean                isRegexEnd            = false;

    /**
     * Must stay non-null for START_END or regex START_WITH splits, because conf.setInt unboxes it.
     */
    public Integer                maxTagLen             = DEFAULT_MAX_TAG_LEN;

    /**
     * Private, so create is the only way to get an instance.
     */
    private TdmSparkConfig(String inputPath, SignatureType splitType, Integer skiplines, Integer minRecLen, Integer maxRecLen, Integer maxBlkSize,
            Integer footerLen, String signature, String separator, String startTag, String endTag) {
        super();
        this.inputPath = inputPath;
        this.splitType = splitType;
        this.skiplines = skiplines;
        this.minRecLen = minRecLen;
        this.maxRecLen = maxRecLen;
        this.maxBlkSize = maxBlkSize;
        this.footerLen = footerLen;
        this.signature = signature;
        this.separator = separator;
        this.startTag = startTag;
        this.endTag = endTag;
    }

    /**
     * Signature, separator and both tags start null and the regex flags false; set whichever of
     * them the chosen splitType needs with the with methods.
     */
    public static TdmSparkConfig create(String data_i, SignatureType splitType) {
        return new TdmSparkConfig(data_i, splitType, DEFAULT_SKIP_LINES, DEFAULT_MIN_REC_LEN, DEFAULT_MAX_REC_LEN, DEFAULT_MAX_BLK_SIZE,
                DEFAULT_FOOTER_LEN, null, null, null, null);
    }

    public TdmSparkConfig withSkiplines(Integer skiplines) {
        this.skiplines = skiplines;
        return this;
    }

    public TdmSparkConfig withMinRecLen(Integer minRecLen) {
        this.minRecLen = minRecLen;
        return this;
    }

    public TdmSparkConfig withMaxRecLen(Integer maxRecLen) {
        this.maxRecLen = maxRecLen;
        return this;
    }

    public TdmSparkConfig withMaxBlkSize(Integer maxBlkSize) {
        this.maxBlkSize = maxBlkSize;
        return this;
    }

    public TdmSparkConfig withMaxTagLen(Integer maxTagLen) {
        this.maxTagLen = maxTagLen;
        return this;
    }

    public TdmSparkConfig withFooterLen(Integer footerLen) {
        this.footerLen = footerLen;
        return this;
    }

    public TdmSparkConfig withSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public TdmSparkConfig withSeparator(String separator) {
        this.separator = separator;
        return this;
    }

    public TdmSparkConfig withStartTag(String startTag, boolean isRegex) {
        this.startTag = startTag;
        this.isRegexStart = isRegex;
        return this;
    }

    public TdmSparkConfig withEndTag(String endTag, boolean isRegex) {
        this.endTag = endTag;
        this.isRegexEnd = isRegex;
        return this;
    }

    /**
     * Each branch sets only the keys its input format reads, and every other field is ignored. For
     * example a SEPARATOR config uses only separator and skiplines, and its Text values are turned
     * into BytesWritable so that every branch returns the same pair type.
     */
    public JavaPairRDD<LongWritable, BytesWritable> getBytesRDD(JavaSparkContext sparkCtx) throws IOException {
        Configuration originalConf = sparkCtx.hadoopConfiguration();
        Configuration conf = new Configuration(originalConf); // needs to create one to avoid conf to be modified/corrupted
        if (SignatureType.FIXED_LENGTH.equals(splitType)) {
            // The fixed record length is taken from minRecLen; maxRecLen is not used in this
            // branch.
            FixedLengthInputFormat.setFixedRecLen(conf, minRecLen);
            return sparkCtx.newAPIHadoopFile(inputPath, FixedLengthInputFormat.class, LongWritable.class, BytesWritable.class, conf);
        } else if (SignatureType.SEPARATOR.equals(splitType)) {
            SkippableTextInputFormat.configSeparator(conf, separator);
            SkippableTextInputFormat.configSkiplines(conf, skiplines);
            JavaPairRDD<LongWritable, Text> data_i = sparkCtx.newAPIHadoopFile(inputPath, SkippableTextInputFormat.class, LongWritable.class, Text.class,
                    conf);
            return data_i.mapToPair(new TextToBytesPairFunction());
        } else if (SignatureType.FIELDS.equals(splitType)) {
            FieldsSignatureInputFormat.setMinRecLen(conf, minRecLen);
            FieldsSignatureInputFormat.setMaxRecLen(conf, maxRecLen);
            FieldsSignatureInputFormat.setFooterLen(conf, footerLen);
            FieldsSignatureInputFormat.setSignature(conf, signature);
            return sparkCtx.newAPIHadoopFile(inputPath, FieldsSignatureInputFormat.class, LongWritable.class, BytesWritable.class, conf);
        } else if (SignatureType.VARIABLE_BLOCKED.equals(splitType)) {
            VariableBlockedSignatureInputFormat.setMinRecLen(conf, minRecLen);
            VariableBlockedSignatureInputFormat.setMaxRecLen(conf, maxRecLen);
            VariableBlockedSignatureInputFormat.setMaxBlkSize(conf, maxBlkSize);
            return sparkCtx.newAPIHadoopFile(inputPath, VariableBlockedSignatureInputFormat.class, LongWritable.class, BytesWritable.class, conf);
        } else if (SignatureType.START_WITH.equals(splitType) && !isRegexStart) {
            StartWithSignatureInputFormat.setMinRecLen(conf, minRecLen);
            StartWithSignatureInputFormat.setMaxRecLen(conf, maxRecLen);
            StartWithSignatureInputFormat.setFooterLen(conf, footerLen);
            StartWithSignatureInputFormat.setStartTag(conf, startTag);
            return sparkCtx.newAPIHadoopFile(inputPath, StartWithSignatureInputFormat.class, LongWritable.class, BytesWritable.class, conf);
        } else if (SignatureType.START_END.equals(splitType) || (SignatureType.START_WITH.equals(splitType) && isRegexStart)) {
            // Only the tags, their regex flags and the maximum tag length are configured here. In a
            // START_WITH split endTag may still be null.
            StartEndInputFormat.setStartTag(conf, startTag, isRegexStart);
            StartEndInputFormat.setEndTag(conf, endTag, isRegexEnd);
            conf.setInt(InputFormatConstants.MAX_TAG_LEN_KEY, maxTagLen);
            return sparkCtx.newAPIHadoopFile(inputPath, StartEndInputFormat.class, LongWritable.class, BytesWritable.class, conf);
        } else {
            // Reached for any splitType not listed above, including null, since each equals call
            // is made on the constant.
            throw new IOException("Invalid type of record split " + splitType);
        }
    }

    public JavaPairRDD<AvroWrapper<GenericRecord>, NullWritable> getAvroRDD(JavaSparkContext sparkCtx) throws IOException {
        // Uses the context's own configuration directly, with no split settings, through the old
        // mapred API that AvroInputFormat is written for.
        return sparkCtx.hadoopFile(inputPath, AvroInputFormat.class, AvroWrapper.class, NullWritable.class);
    }

}
