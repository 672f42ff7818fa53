/*
 * A hand-written Avro specific record for a reject row: the raw input bytes, an optional record id
 * and an error message. get and put map positions 0, 1 and 2 to the three public fields in schema
 * order.
 */
package org.talend.transform.dataflow.records;

import java.nio.ByteBuffer;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;

/**
 * A caller's specific record for a reject row, as its code generator would write it.
 */
public class RejectRecord extends SpecificRecordBase {

    public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"RejectRecord\","
            + "\"namespace\":\"org.talend.transform.dataflow.records\",\"fields\":["
            + "{\"name\":\"inputRecord\",\"type\":\"bytes\"},"
            + "{\"name\":\"recordId\",\"type\":[\"null\",\"long\"],\"default\":null},"
            + "{\"name\":\"errorMessage\",\"type\":\"string\"}]}");

    public ByteBuffer inputRecord;

    /**
     * A boxed Long, so that it can be null, as the schema's union with null and its null default
     * allow.
     */
    public Long recordId;

    public CharSequence errorMessage;

    @Override
    public Schema getSchema() {
        return SCHEMA$;
    }

    @Override
    public Object get(int field) {
        // Any index other than 0 or 1 falls through to errorMessage, so index 5 reads the message
        // rather than throwing.
        return field == 0 ? inputRecord : field == 1 ? recordId : errorMessage;
    }

    @Override
    public void put(int field, Object value) {
        if (field == 0) {
            inputRecord = (ByteBuffer) value;
        } else if (field == 1) {
            recordId = (Long) value;
        } else {
            errorMessage = (CharSequence) value;
        }
    }
}
