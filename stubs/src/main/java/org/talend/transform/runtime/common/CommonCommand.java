/*
 * Stand-in for outside code: the base of the map engine's commands, with the reading and writing
 * of text sources and results.
 */
package org.talend.transform.runtime.common;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificRecord;

public abstract class CommonCommand {

    protected final String _engine;

    protected CommonCommand(String engine) {
        _engine = engine;
    }

    /**
     * The stand-in's maps and structures take no execution property.
     */
    public CommonCommand setExecutionProperties(Map<String, Object> executionProperties) {
        return this;
    }

    protected String message(String text) {
        return "[" + _engine + "] " + text;
    }

    /**
     * A new record equal to the given one, of the same kind, as an engine builds its results.
     */
    protected static Object copyRecord(Object record) {
        GenericData model = record instanceof SpecificRecord ? SpecificData.get() : GenericData.get();
        return model.deepCopy(((GenericContainer) record).getSchema(), record);
    }

    protected static String readText(Source source) throws IOException {
        StreamSource streamSource = (StreamSource) source;
        if (streamSource.getReader() != null) {
            StringWriter text = new StringWriter();
            streamSource.getReader().transferTo(text);
            return text.toString();
        }
        return new String(streamSource.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected static void writeText(Result result, String text) throws IOException {
        StreamResult streamResult = (StreamResult) result;
        if (streamResult.getWriter() != null) {
            streamResult.getWriter().write(text);
        } else {
            streamResult.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
