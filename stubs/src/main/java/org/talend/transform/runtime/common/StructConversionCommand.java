/*
 * Stand-in for outside code: one structure conversion. To the AVRO representation, a text source
 * is decoded as Avro JSON with the result schema; a record source is written as its JSON text to a
 * stream result, or copied to an object result; any other pair is copied unchanged.
 */
package org.talend.transform.runtime.common;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.ObjectSource;

public class StructConversionCommand extends CommonCommand {

    private final Schema _resultSchema;

    private final String _resultRep;

    private Source _source;

    private Result _result;

    StructConversionCommand(String engine, Schema resultSchema, String resultRep) {
        super(engine);
        _resultSchema = resultSchema;
        _resultRep = resultRep;
    }

    public StructConversionCommand setSource(Source source) {
        _source = source;
        return this;
    }

    public StructConversionCommand setResult(Result result) {
        _result = result;
        return this;
    }

    public StructConversionStatus convert() {
        StructConversionStatus status = new StructConversionStatus();
        try {
            if (_source instanceof ObjectSource) {
                Object record = ((ObjectSource) _source).getObject();
                if (_result instanceof ObjectResult) {
                    ((ObjectResult) _result).setObject(copyRecord(record));
                } else {
                    writeText(_result, record.toString());
                }
            } else if ("AVRO".equals(_resultRep)) {
                GenericRecord record = new GenericDatumReader<GenericRecord>(_resultSchema).read(null,
                        DecoderFactory.get().jsonDecoder(_resultSchema, readText(_source)));
                ((ObjectResult) _result).setObject(record);
            } else {
                writeText(_result, readText(_source));
            }
        } catch (Exception e) {
            status.addMessage(CommonExecutionStatus.SeverityLevel.ERROR, message(String.valueOf(e.getMessage())));
        }
        return status;
    }

    public void freeConversionResources() {
        _source = null;
        _result = null;
    }
}
