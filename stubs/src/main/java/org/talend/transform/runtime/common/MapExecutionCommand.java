/*
 * Stand-in for outside code: one run of an identity map. Each XML text source is parsed and
 * copied; a record source is copied. A stream result receives the texts one after another
 * (a record as its JSON text); an object result receives the record, or the list of records with
 * several sources, a text becoming a record of one string field.
 */
package org.talend.transform.runtime.common;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.ObjectSource;

public class MapExecutionCommand extends CommonCommand {

    private static final Schema TEXT_SCHEMA = Schema.createRecord("Document", null,
            "org.talend.transform.runtime.common", false,
            List.of(new Schema.Field("text", Schema.create(Schema.Type.STRING))));

    private final String _location;

    private final boolean _isSetUp;

    private final List<Source> _sources = new ArrayList<>();

    private final List<Result> _results = new ArrayList<>();

    MapExecutionCommand(String engine, String location, boolean isSetUp) {
        super(engine);
        _location = location;
        _isSetUp = isSetUp;
    }

    public MapExecutionCommand setSource(Source source) {
        _sources.add(source);
        return this;
    }

    public MapExecutionCommand setSources(Map<String, Source> sources) {
        _sources.addAll(sources.values());
        return this;
    }

    public MapExecutionCommand setResult(Result result) {
        _results.add(result);
        return this;
    }

    public MapExecutionCommand setResults(Map<String, Result> results) {
        _results.addAll(results.values());
        return this;
    }

    public MapExecutionStatus execute() {
        MapExecutionStatus status = new MapExecutionStatus();
        if (!_isSetUp) {
            status.addMessage(CommonExecutionStatus.SeverityLevel.ERROR, message("map " + _location + " is not set up"));
            return status;
        }
        try {
            List<Object> values = new ArrayList<>();
            for (Source source : _sources) {
                values.add(source instanceof ObjectSource ? ((ObjectSource) source).getObject() : toXmlText(source));
            }
            for (Result result : _results) {
                if (result instanceof ObjectResult) {
                    List<GenericRecord> records = new ArrayList<>();
                    for (Object value : values) {
                        records.add(value instanceof GenericRecord ? (GenericRecord) copyRecord(value) : toRecord((String) value));
                    }
                    ((ObjectResult) result).setObject(records.size() == 1 ? records.get(0) : records);
                } else {
                    StringBuilder text = new StringBuilder();
                    values.forEach(text::append);
                    writeText(result, text.toString());
                }
            }
        } catch (Exception e) {
            status.addMessage(CommonExecutionStatus.SeverityLevel.ERROR, message(e.getMessage()));
        }
        return status;
    }

    private static String toXmlText(Source source) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter text = new StringWriter();
        transformer.transform(source, new StreamResult(text));
        return text.toString();
    }

    private static GenericRecord toRecord(String text) {
        GenericData.Record record = new GenericData.Record(TEXT_SCHEMA);
        record.put(0, text);
        return record;
    }

    public void freeExecutionResources() {
        _sources.clear();
        _results.clear();
    }
}
