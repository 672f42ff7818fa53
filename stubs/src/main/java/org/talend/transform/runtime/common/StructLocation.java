/*
 * Stand-in for outside code: where a structure lies in a project.
 */
package org.talend.transform.runtime.common;

public class StructLocation {

    private final String _location;

    public StructLocation(String project, String relativePath, String version) {
        _location = project + "/" + relativePath + "@" + version;
    }

    @Override
    public String toString() {
        return _location;
    }
}
