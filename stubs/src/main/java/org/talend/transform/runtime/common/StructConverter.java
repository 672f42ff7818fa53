/*
 * Stand-in for outside code: the map engine's structure converter. It reads no structure file: the
 * result schema given at set-up is all it keeps of a structure.
 */
package org.talend.transform.runtime.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;

public class StructConverter {

    private final String _engine;

    private final Map<String, Schema> _resultSchemas = new HashMap<>();

    StructConverter(String engine) {
        _engine = engine;
    }

    public void setUp(String componentId, StructLocation location, String sourceRep, String sourceAvroSchema,
            String resultRep, String resultAvroSchema) {
        _resultSchemas.put(location.toString(),
                resultAvroSchema == null ? null : new Schema.Parser().parse(resultAvroSchema));
    }

    public StructConversionCommand createStructConversionCommand(StructLocation location, String sourceRep,
            String resultRep) {
        return new StructConversionCommand(_engine, _resultSchemas.get(location.toString()), resultRep);
    }
}
