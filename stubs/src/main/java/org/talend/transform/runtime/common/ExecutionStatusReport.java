/*
 * Stand-in for outside code: the map engine's text report of an execution status.
 */
package org.talend.transform.runtime.common;

import java.util.StringJoiner;

public class ExecutionStatusReport {

    private ExecutionStatusReport() {
    }

    /**
     * One line a message, each with its severity when detailed.
     */
    public static String toString(CommonExecutionStatus status, boolean detailed) {
        StringJoiner report = new StringJoiner("\n");
        for (CommonExecutionStatus.Message message : status.getMessages()) {
            report.add(detailed ? message.severity() + ": " + message.text() : message.text());
        }
        return report.toString();
    }
}
