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
