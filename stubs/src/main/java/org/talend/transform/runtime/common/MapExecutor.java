/*
 * Stand-in for outside code: the map engine's executor. Its maps are identity maps: no map file
 * is read.
 */
package org.talend.transform.runtime.common;

import java.util.HashSet;
import java.util.Set;

public class MapExecutor {

    private final String _engine;

    private final Set<String> _locations = new HashSet<>();

    MapExecutor(String engine) {
        _engine = engine;
    }

    public void setUp(String instanceId, MapLocation location) {
        _locations.add(location.toString());
    }

    public MapExecutionCommand createMapExecutionCommand(MapLocation location) {
        return new MapExecutionCommand(_engine, location.toString(), _locations.contains(location.toString()));
    }
}
