/*
 * Stand-in for outside code: the big data platform's Kryo serializer for Avro records, reduced to
 * its schema registry.
 */
package org.talend.bigdata.dataflow.serializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.Schema;
import org.apache.avro.SchemaNormalization;

public class KryoAvroRecordSerializer {

    private static final Map<Long, Schema> SCHEMAS = new ConcurrentHashMap<>();

    private KryoAvroRecordSerializer() {
    }

    /**
     * Keeps the schema, keyed by its parsing fingerprint, so that records of it can be read back.
     */
    public static void registerSchema(Schema schema) {
        SCHEMAS.putIfAbsent(SchemaNormalization.parsingFingerprint64(schema), schema);
    }
}
