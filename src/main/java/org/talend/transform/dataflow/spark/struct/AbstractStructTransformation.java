/*
 * Base for struct transformations that convert a record from one representation to another. Output
 * keys carry the data, and the NullWritable value side is unused. Subclasses share one
 * StructTransformRuntime, created on first use from the superclass config, component id and struct
 * path plus the two representations stored here.
 */
package org.talend.transform.dataflow.spark.struct;

import org.apache.hadoop.io.NullWritable;
import org.talend.transform.dataflow.Representation;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;
import org.talend.transform.dataflow.runtime.StructTransformRuntime;
import org.talend.transform.dataflow.spark.AbstractDataTransformation;

public abstract class AbstractStructTransformation<K> extends AbstractDataTransformation<K, NullWritable> {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization and rebuilt lazily from the serialized fields
	 * below.
	 */
	private transient StructTransformRuntime _structTransformer;

	/**
	 * Kept on the instance only so the runtime can be recreated wherever this object is
	 * deserialized.
	 */
	private final Representation _sourceRep;

	private final Representation _targetRep;

	public AbstractStructTransformation(RuntimeEngineConfig runtimeEngineConfig, String componentId,
			String structPath, Representation sourceRep, Representation targetRep) {
		super(runtimeEngineConfig, componentId, structPath);
		_sourceRep = sourceRep;
		_targetRep = targetRep;
	}

	public StructTransformRuntime getStructTransformRuntime() {
		if (_structTransformer == null) {
			_structTransformer = new StructTransformRuntime(getRuntimeEngineConfig(), getComponentId(), getPath(),
					_sourceRep, _targetRep);
		}
		return _structTransformer;
	}

}
