/*
 * Creates struct runtimes for one fixed path and pair of representations. create asks the engine
 * for a runtime keyed by the path and the source and result representation codes, prepares it,
 * logs all three, and returns it. The cache calls it at most once per thread and component id.
 */
package org.talend.transform.dataflow.runtime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.dataflow.Representation;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.StructRuntime;

public class StructRuntimeFactory implements MapOrStructRuntimeFactory<StructRuntime> {

    private final static Logger LOG = LoggerFactory.getLogger(StructRuntimeFactory.class);

    private final String _path;

    private final Representation _sourceRep;

    private final Representation _resultRep;

    public StructRuntimeFactory(String path, Representation sourceRep, Representation resultRep) {
        this._path = path;
        this._sourceRep = sourceRep;
        this._resultRep = resultRep;
    }

    @Override
    public StructRuntime create(RuntimeEngine runtimeEngine) {
        // Both representations must be non-null, since their codes are read here and again in the
        // log line.
        StructRuntime structRuntime = runtimeEngine.getStructRuntime(_path, this._sourceRep.getRepCode(),
                this._resultRep.getRepCode());

        structRuntime.prepare();

        LOG.info("Created a new StructRuntime for path=" + _path + ", input rep=" + this._sourceRep.getRepCode()
                + ", output rep=" + this._resultRep.getRepCode());

        return structRuntime;
    }
}
