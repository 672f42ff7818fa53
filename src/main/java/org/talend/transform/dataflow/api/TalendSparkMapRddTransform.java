/*
 * Fluent builder that maps the input records and returns them as an RDD instead of writing them
 * out. A caller gets an instance from aTransformer, sets the component id, runtime, input, map
 * path and an optional output Avro schema through the with methods, then calls run. run reads the
 * input through getRDD, flat-maps each record with the transformation that matches the output
 * format, and returns only the keys.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.talend.transform.dataflow.spark.map.AbstractMapTransformation;
import org.talend.transform.dataflow.spark.map.BytesToSpecificAvroTransformation;
import org.talend.transform.dataflow.spark.map.BytesToTextTransformation;

public class TalendSparkMapRddTransform extends AbstractTalendSparkDataTransform<NullWritable> {
	
	private String _mapPath;
	
	private String _outputAvroSchema;
	
	/**
	 * Private, so instances come only from aTransformer.
	 */
	private TalendSparkMapRddTransform() throws IOException {
	}
	
	public static TalendSparkMapRddTransform aTransformer() throws IOException {
		
		return new TalendSparkMapRddTransform();
	}

	
	public TalendSparkMapRddTransform withComponentId(String componentId) {
		
		applyComponentId(componentId);
		return this;
	}
	
	public TalendSparkMapRddTransform withRuntimeConfig(String projectArchives, long maxIdlePeriod, Map<String, String> executionPropertiesAsString) {
		
		applyRuntimeConfig(projectArchives, maxIdlePeriod, executionPropertiesAsString);
		return this;
	}
	
	public TalendSparkMapRddTransform withRuntimeConfig(String projectArchives, long maxIdlePeriod) {
		
		applyRuntimeConfig(projectArchives, maxIdlePeriod, new HashMap<String, String>()); // no exec properties		
		return this;
	}
	
	public TalendSparkMapRddTransform withInputConfig(TdmSparkConfig configParms) {
		
		applyInputConfig(configParms);
		return this;
	}
	
	public TalendSparkMapRddTransform withTransformConfig(String path) {
		
		_mapPath = path;
		return this;
	}
	
	/**
	 * A null schema leaves the builder in text mode.
	 */
	public TalendSparkMapRddTransform withOutputConfig(String outputAvroSchema) {
		
		_outputAvroSchema = outputAvroSchema;
		return this;
	}
	
	public JavaRDD<?> run(JavaSparkContext sparkCtx) throws IOException {
		
		final JavaPairRDD<LongWritable, BytesWritable> inputData = getRDD(sparkCtx);
		// A schema set through withOutputConfig selects Avro; without one the records come back as
		// text.
		final JavaPairRDD<?, NullWritable>  mappedData = transformData(inputData, null != _outputAvroSchema);
		// The values are NullWritable, so the keys carry all the mapped data.
		return mappedData.keys();
	}

	
	@Override
	protected JavaPairRDD<?, NullWritable> transformData(JavaPairRDD<LongWritable, BytesWritable> inputData, boolean isOutAvro) {
		
		final AbstractMapTransformation<?> transformFunc;
		if (isOutAvro) {
			transformFunc = new BytesToSpecificAvroTransformation(getRuntimeEngineConfig(), getComponentId(), _mapPath, _outputAvroSchema);
		} else {
			transformFunc = new BytesToTextTransformation(getRuntimeEngineConfig(), getComponentId(), _mapPath);		
		}
				
	    // flatMapToPair lets one input record yield zero, one or several output pairs.
	    final JavaPairRDD<?, NullWritable>  mappedData = inputData.flatMapToPair(transformFunc);
		return mappedData;
	}
	

}
