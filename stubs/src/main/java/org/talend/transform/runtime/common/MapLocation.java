/*
 * Stand-in for outside code: where a map lies in a project.
 */
package org.talend.transform.runtime.common;

public class MapLocation {

    private final String _location;

    public MapLocation(String project, String relativePath, String version) {
        _location = project + "/" + relativePath + "@" + version;
    }

    @Override
    public String toString() {
        return _location;
    }
}
