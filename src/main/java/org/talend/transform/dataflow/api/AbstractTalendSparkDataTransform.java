/*
 * Keeps the settings shared by the Spark transform builders and supplies their input. Subclasses
 * store a component id, a runtime engine configuration and an input source through the protected
 * apply methods. They then call getRDD to read the input as long/bytes pairs and hand it to their
 * own transformData. getRDD needs applyInputConfig to have run first.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;

public abstract class AbstractTalendSparkDataTransform<V> {
	
	private RuntimeEngineConfig _runtimeEngineConfig;
	
	private String _componentId;
	
	private TdmSparkConfig _tdmSparkConfig;
	
	protected void applyComponentId(String componentId) {
		
		_componentId = componentId;
	}
	
	protected void applyInputConfig(TdmSparkConfig configParms) {
		
		_tdmSparkConfig = configParms;
	}
	
	/**
	 * Builds a new RuntimeEngineConfig on every call and replaces any earlier one. The string
	 * properties are copied into an Object-valued map, and an entry whose value is null is dropped
	 * because instanceof is false for null.
	 */
	protected void applyRuntimeConfig(String projectArchives, long maxIdlePeriod, Map<String, String> executionPropertiesAsString) {
		
		_runtimeEngineConfig = new RuntimeEngineConfig();
		_runtimeEngineConfig.setProjectArchives(projectArchives);
		_runtimeEngineConfig.setMaxIdlePeriod(maxIdlePeriod);
		
		Map<String, Object> executionProperties = new HashMap<String, Object>();
		for (Map.Entry<String, String> propEntry : executionPropertiesAsString.entrySet()) {
			if (propEntry.getValue() instanceof String) {
				executionProperties.put(propEntry.getKey(), (String)propEntry.getValue());
			}
		}
			
		_runtimeEngineConfig.setExecutionProperties(executionProperties);
	}
	
	protected JavaPairRDD<LongWritable, BytesWritable> getRDD(JavaSparkContext sparkCtx) throws IOException {
		
		final JavaPairRDD<LongWritable, BytesWritable> inputData = _tdmSparkConfig.getRDD(sparkCtx);
		return inputData;
	}
	
	/**
	 * In every subclass here, isOutAvro picks the Avro or the text transformation for the record
	 * keys.
	 */
	protected abstract JavaPairRDD<?, V> transformData(JavaPairRDD<LongWritable, BytesWritable> inputData, boolean isOutAvro);

	
	/**
	 * @return the _runtimeEngineConfig
	 */
	public RuntimeEngineConfig getRuntimeEngineConfig() {
		return _runtimeEngineConfig;
	}


	/**
	 * @return the _componentId
	 */
	public String getComponentId() {
		return _componentId;
	}

}
