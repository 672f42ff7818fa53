/*
 * Stand-in for outside code: the record split types of the map engine's signature library.
 */
package org.talend.transform.signature;

public enum SignatureType {
    NONE, FIXED_LENGTH, SEPARATOR, FIELDS, VARIABLE_BLOCKED, START_WITH, START_END
}
