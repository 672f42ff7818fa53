/*
 * Stand-in for outside code: a map that cannot be set up.
 */
package org.talend.transform.runtime.common;

public class MapConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MapConfigurationException(String message) {
        super(message);
    }
}
