/*
 * Base for map-driven transformations that emit each result paired with a Text tag. Subclasses use
 * _outMapElemToPath to decide which output elements to collect and which tag each one carries.
 * They run records through a single MapTransformRuntime, which is built on first use from the
 * config, component id and map path held by the superclass.
 */
package org.talend.transform.dataflow.spark.mio;

import java.util.Map;

import org.apache.hadoop.io.Text;
import org.talend.transform.dataflow.runtime.MapTransformRuntime;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;
import org.talend.transform.dataflow.spark.AbstractDataTransformation;

public abstract class AbstractMioTransformation<K> extends AbstractDataTransformation<K, Text> {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after Java deserialization and is rebuilt lazily by
	 * getMapTransformRuntime.
	 */
	private transient MapTransformRuntime _mapTransformRuntime;
	
	/**
	 * Keys are the map's output element names. Values are the strings emitted as the Text half of
	 * every tuple produced for that element.
	 */
	protected final Map<String, String> _outMapElemToPath;	

	public AbstractMioTransformation(RuntimeEngineConfig runtimeEngineConfig, String componentId, String mapPath,
			Map<String, String> outMapElemToPath) {
		super(runtimeEngineConfig, componentId, mapPath);
		_outMapElemToPath = outMapElemToPath;
	}

	public MapTransformRuntime getMapTransformRuntime() {
	  if(_mapTransformRuntime == null) {
		_mapTransformRuntime = new MapTransformRuntime(getRuntimeEngineConfig(), getComponentId(), getPath());
	  }
	  return _mapTransformRuntime; 
	} 

}
