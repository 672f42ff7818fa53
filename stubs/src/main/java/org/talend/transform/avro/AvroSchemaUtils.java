/*
 * Stand-in for outside code: the map engine's Avro schema helpers.
 */
package org.talend.transform.avro;

import org.apache.avro.Schema;

public class AvroSchemaUtils {

    private AvroSchemaUtils() {
    }

    /**
     * The type of the field, the first non-null branch of a union.
     */
    public static Schema.Type getType(Schema.Field field) {
        Schema schema = field.schema();
        if (schema.getType() == Schema.Type.UNION) {
            for (Schema branch : schema.getTypes()) {
                if (branch.getType() != Schema.Type.NULL) {
                    return branch.getType();
                }
            }
        }
        return schema.getType();
    }
}
