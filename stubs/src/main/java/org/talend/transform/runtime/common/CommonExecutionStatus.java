/*
 * Stand-in for outside code: the map engine's execution status, a list of messages with their
 * severities.
 */
package org.talend.transform.runtime.common;

import java.util.ArrayList;
import java.util.List;

public class CommonExecutionStatus {

    public enum SeverityLevel {
        OK, INFO, WARN, ERROR, FATAL
    }

    public record Message(SeverityLevel severity, String text) {
    }

    private final List<Message> _messages = new ArrayList<>();

    public void addMessage(SeverityLevel severity, String text) {
        _messages.add(new Message(severity, text));
    }

    public List<Message> getMessages() {
        return _messages;
    }

    /**
     * @return the highest severity of the messages, OK when there is none
     */
    public SeverityLevel getHighestSeverityLevel() {
        SeverityLevel highest = SeverityLevel.OK;
        for (Message message : _messages) {
            if (message.severity().compareTo(highest) > 0) {
                highest = message.severity();
            }
        }
        return highest;
    }

    @Override
    public String toString() {
        return ExecutionStatusReport.toString(this, true);
    }
}
