package org.talend.transform.dataflow.spark.map;

import org.apache.hadoop.io.NullWritable;
import org.talend.transform.dataflow.runtime.MapTransformRuntime;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;
import org.talend.transform.dataflow.spark.AbstractDataTransformation;

/**
 * Function which:
 * <ul>
 * <li>input: bytes</li>
 * <ul>
 * <li>the bytes can be anything: text, avro...</li>
 * </ul>
 * <li>output:</li>
 * <ul>
 * <li>key: avro or text</li>
 * <li>value: null</li>
 * </ul>
 * </ul>
 */
public abstract class AbstractMapTransformation<K> extends AbstractDataTransformation<K, NullWritable> {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized with the function. Each deserialized copy rebuilds it
     * from the config, component id and path.
     */
    private transient MapTransformRuntime _mapTransformRuntime;

    public AbstractMapTransformation(RuntimeEngineConfig runtimeEngineConfig, String componentId, String mapPath) {
        super(runtimeEngineConfig, componentId, mapPath);
    }

    /**
     * Built on first use. There is no locking, so concurrent first calls may each build an
     * instance.
     */
    public MapTransformRuntime getMapTransformRuntime() {
        if (_mapTransformRuntime == null) {
            _mapTransformRuntime = new MapTransformRuntime(getRuntimeEngineConfig(), getComponentId(), getPath());
        }
        return _mapTransformRuntime;
    }

}
