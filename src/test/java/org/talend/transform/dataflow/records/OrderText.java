package org.talend.transform.dataflow.records;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;

/**
 * A caller's specific record with one string field, as its code generator would write it.
 */
public class OrderText extends SpecificRecordBase {

    public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"OrderText\","
            + "\"namespace\":\"org.talend.transform.dataflow.records\",\"fields\":[{\"name\":\"text\",\"type\":\"string\"}]}");

    public CharSequence text;

    @Override
    public Schema getSchema() {
        return SCHEMA$;
    }

    @Override
    public Object get(int field) {
        return text;
    }

    @Override
    public void put(int field, Object value) {
        text = (CharSequence) value;
    }
}
