package org.talend.transform.dataflow.avro;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificRecordBase;

/**
 * Avro helpers for the records that the Spark transformations carry.
 */
public class AvroSparkUtils {

    private AvroSparkUtils() {
    }

    /**
     * The schema of the record's first field, the non-null branch of a nullable union; null when
     * the record has no field.
     */
    public static Schema getPayloadSchema(GenericRecord tRec) {
        if (tRec.getSchema().getFields().isEmpty()) {
            return null;
        }
        Schema schema = tRec.getSchema().getFields().get(0).schema();
        if (schema.getType() == Schema.Type.UNION) {
            for (Schema branch : schema.getTypes()) {
                if (branch.getType() != Schema.Type.NULL) {
                    return branch;
                }
            }
        }
        return schema;
    }

    /**
     * Deep copy of the record into the specific record class that the schema names, which must be
     * on the class path.
     */
    public static SpecificRecordBase genToSpecDeepCopy(Schema schema, GenericRecord genericRecord) {
        return (SpecificRecordBase) SpecificData.get().deepCopy(schema, genericRecord);
    }
}
