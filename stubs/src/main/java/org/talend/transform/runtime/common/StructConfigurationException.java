/*
 * Stand-in for outside code: a structure that cannot be set up.
 */
package org.talend.transform.runtime.common;

public class StructConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public StructConfigurationException(String message) {
        super(message);
    }
}
