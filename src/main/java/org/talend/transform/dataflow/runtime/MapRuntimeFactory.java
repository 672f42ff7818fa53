/*
 * Creates map runtimes for one fixed path. create fetches the runtime from the engine, prepares
 * it, and passes the preparation status to checkStatus before returning it.
 */
package org.talend.transform.dataflow.runtime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

public class MapRuntimeFactory implements MapOrStructRuntimeFactory<MapRuntime> {

    private final String _path;

    public MapRuntimeFactory(String path) {
        super();
        this._path = path;
    }

    @Override
    public MapRuntime create(RuntimeEngine runtimeEngine) {
        MapRuntime mapRuntime = runtimeEngine.getMapRuntime(_path);

        ExecutionStatus status = mapRuntime.prepare();
        checkStatus(status, _path);
        return mapRuntime;
    }

    private final static Logger LOG = LoggerFactory.getLogger(MapRuntimeFactory.class);

    /**
     * Severity 2 only logs the status as a warning, and severities 4 and 64 abort with the path
     * and status in the message. Any other value is accepted silently, and subclasses may override
     * this.
     */
    protected void checkStatus(ExecutionStatus status, String path) {
        switch (status.getOverallSeverity()) {
        case 2:
            LOG.warn(status.toString());
            break;
        case 4:
        case 64:
            throw new IllegalStateException(path + " preparation failure\n" + status.toString());
        default:
            break;
        }
    }
}
