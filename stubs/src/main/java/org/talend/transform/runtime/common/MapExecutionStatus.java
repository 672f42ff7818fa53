/*
 * Stand-in for outside code: the status of a map execution.
 */
package org.talend.transform.runtime.common;

public class MapExecutionStatus extends CommonExecutionStatus {
}
