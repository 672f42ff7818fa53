/*
 * Base for Hadoop transformers that turn records from one Representation into another. It keeps
 * the source and target representations and, on first request, builds a single
 * StructTransformRuntime from them plus the configuration, component id and path held by the
 * parent. Subclasses fetch that runtime inside transformRecord for each record.
 */
package org.talend.transform.dataflow.hadoop.transform.struct;

import org.talend.transform.dataflow.Representation;
import org.talend.transform.dataflow.hadoop.transform.AbstractHadoopDataTransformer;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;
import org.talend.transform.dataflow.runtime.StructTransformRuntime;

public abstract class AbstractHadoopStructTransformer<K, V> extends AbstractHadoopDataTransformer<K, V> {

    private static final long serialVersionUID = 1L;

    private transient StructTransformRuntime _structTransformer;

    /**
     * Stored only so they can be handed to the runtime when it is first built.
     */
    private final Representation _sourceRep;
    private final Representation _targetRep;

    public AbstractHadoopStructTransformer(RuntimeExecConfiguration runtimeEngineConfig, String componentId,
            String structPath, Representation sourceRep, Representation targetRep) {
        super(runtimeEngineConfig, componentId, structPath);
        _sourceRep = sourceRep;
        _targetRep = targetRep;
    }

    /**
     * Repeated calls on one instance return the same runtime, so each record is handled by a
     * single reused runtime.
     */
    public StructTransformRuntime getStructTransformRuntime() throws Exception {
        // The runtime is not serialized, so it is created on first use
        if (_structTransformer == null) {
            _structTransformer = new StructTransformRuntime(getRuntimeEngineConfig(), getComponentId(), getPath(),
                    _sourceRep, _targetRep);
        }
        return _structTransformer;
    }

}
