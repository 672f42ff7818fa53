/*
 * Collects the configuration key strings shared by the input formats. Setters write these keys and
 * createRecordReader methods read them back, so each string must stay identical on both sides.
 */
package org.talend.transform.dataflow.hadoop.input.format;

public interface InputFormatConstants {

    String CONFIG_MIN_REC_LEN = "talend.transform.record.min.length";
    
    String CONFIG_MAX_REC_LEN = "talend.transform.record.max.length";

    String CONFIG_FOOTER_LEN = "talend.transform.record.footer.length";

    /**
     * Written only when a non-null separator is configured; otherwise readers get null.
     */
    String CONFIG_SEPARATOR = "talend.transform.separator.value";
    
    /**
     * Read with a default of 0 when never set.
     */
    String CONFIG_SKIPLINES = "talend.transform.skiplines.value";

    
    // START_END parameters
    String START_TAG_KEY = "config.record.start.tag";

    String END_TAG_KEY = "config.record.end.tag";

    String START_REGEX = "config.record.start.tag.regex";

    String END_REGEX = "config.record.end.tag.regex";

    /**
     * StartEndInputFormat falls back to TdmSparkConfig.DEFAULT_MAX_TAG_LEN when this is absent.
     */
    String MAX_TAG_LEN_KEY = "config.record.tag.max.len";
    
    // ENCODING parameters
    String IO_TEXTFILE_ENCODING = "io.textfile.defaultEncoding";
    
    
    // START_WITH parameters
    String CONFIG_START_TAG = "talend.transform.start.tag";

    
    // VARIABLE/BLOCK parameters
    String CONFIG_MAX_BLK_SIZE = "talend.transform.record.max.blk.size";

}
