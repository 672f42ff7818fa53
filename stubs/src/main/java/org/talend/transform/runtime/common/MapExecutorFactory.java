/*
 * Stand-in for outside code: the map engine's factory of executors. Every engine is the same
 * identity map here, and names itself in its status messages.
 */
package org.talend.transform.runtime.common;

public class MapExecutorFactory {

    private MapExecutorFactory() {
    }

    public static MapExecutor forStandard() {
        return new MapExecutor("standard");
    }

    public static MapExecutor forEclipse() {
        return new MapExecutor("Eclipse");
    }

    public static MapExecutor forDSQL() {
        return new MapExecutor("DSQL");
    }
}
