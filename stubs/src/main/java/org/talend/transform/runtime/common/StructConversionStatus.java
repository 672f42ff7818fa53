/*
 * Stand-in for outside code: the status of a structure conversion.
 */
package org.talend.transform.runtime.common;

public class StructConversionStatus extends CommonExecutionStatus {
}
