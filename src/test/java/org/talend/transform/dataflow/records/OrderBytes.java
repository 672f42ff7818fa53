/*
 * A hand-written Avro specific record with one bytes field, whose schema, getter and setter let
 * Avro's specific model read, write and copy it like a generated class.
 */
package org.talend.transform.dataflow.records;

import java.nio.ByteBuffer;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;

/**
 * A caller's specific record with one bytes field, as its code generator would write it.
 */
public class OrderBytes extends SpecificRecordBase {

    public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"OrderBytes\","
            + "\"namespace\":\"org.talend.transform.dataflow.records\",\"fields\":[{\"name\":\"bytes\",\"type\":\"bytes\"}]}");

    public ByteBuffer bytes;

    @Override
    public Schema getSchema() {
        return SCHEMA$;
    }

    @Override
    public Object get(int field) {
        // Any index returns the one field, since the schema only has field 0.
        return bytes;
    }

    @Override
    public void put(int field, Object value) {
        // A value that is not a ByteBuffer fails the cast with a ClassCastException.
        bytes = (ByteBuffer) value;
    }
}
