/*
 * Fluent builder for a map with several outputs that returns one RDD per output connection instead
 * of writing files. Each withOutputConfig call links an element path to a connection id and, when
 * given a schema, an Avro schema to that connection. run flat-maps the input once into pairs
 * carrying a Text value and optionally persists that RDD. It then splits the RDD by filtering on
 * the value, giving a map from connection id to record RDD. A schema on any single output switches
 * the whole run to Avro.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.specific.SpecificRecordBase;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.talend.transform.dataflow.spark.func.TextValueFilter;
import org.talend.transform.dataflow.spark.mio.AbstractMioTransformation;
import org.talend.transform.dataflow.spark.mio.BytesToSpecificAvroTransformation;
import org.talend.transform.dataflow.spark.mio.BytesToTextTransformation;

public class TalendSparkMioRddTransform extends AbstractTalendSparkDataTransform<Text> {
	
	private String _mapPath;
	
	/**
	 * Set as soon as any output has a schema and never cleared, so one Avro output makes every
	 * output Avro.
	 */
	private boolean _isOutAvro;
	
	/**
	 * Keyed by element path, so registering the same path twice keeps only the last connection id;
	 * several paths may share one connection id.
	 */
	private Map<String, String> _mapOutElemToOutConnectionId = new HashMap<String, String>();

	/**
	 * Holds only the connections that were given a non-null schema.
	 */
	private Map<String, String> _connectionId2AvroSchema = new HashMap<String, String>();
	
	/**
	 * Null means the mapped RDD is not persisted.
	 */
	private StorageLevel _storageLevel;
	
	private TalendSparkMioRddTransform() throws IOException {
	}
	
	public static TalendSparkMioRddTransform aTransformer() throws IOException {
		
		return new TalendSparkMioRddTransform();
	}

	
	public TalendSparkMioRddTransform withComponentId(String componentId) {
		
		applyComponentId(componentId);
		return this;
	}
	
	public TalendSparkMioRddTransform withRuntimeConfig(String projectArchives, long maxIdlePeriod, Map<String, String> executionPropertiesAsString) {
		
		applyRuntimeConfig(projectArchives, maxIdlePeriod, executionPropertiesAsString);
		return this;
	}
	
	public TalendSparkMioRddTransform withRuntimeConfig(String projectArchives, long maxIdlePeriod) {
		
		applyRuntimeConfig(projectArchives, maxIdlePeriod, new HashMap<String, String>()); // no exec properties		
		return this;
	}
	
	public TalendSparkMioRddTransform withInputConfig(TdmSparkConfig configParms) {
		
		applyInputConfig(configParms);
		return this;
	}
	
	public TalendSparkMioRddTransform withTransformConfig(String mapPath, StorageLevel storageLevel) {
		
		_mapPath = mapPath;
		_storageLevel = storageLevel;
		return this;
	}
	
	public TalendSparkMioRddTransform withOutputConfig(String outputConnectionId, String elementPath, String avroSchema) {
		
		_mapOutElemToOutConnectionId.put(elementPath, outputConnectionId);
		if (avroSchema != null) {
			_connectionId2AvroSchema.put(outputConnectionId, avroSchema);
			_isOutAvro = true;
		}
		return this;
	}

	
	public Map<String, JavaRDD<?>> run(JavaSparkContext sparkCtx) throws IOException {
		
		final Configuration conf = sparkCtx.hadoopConfiguration();
		
		final JavaPairRDD<LongWritable, BytesWritable> inputData = getRDD(sparkCtx);
		final JavaPairRDD<?, Text>  mappedData = transformData(inputData, _isOutAvro);
		
		// Every returned RDD filters this same mapped RDD. Without persistence, each output that
		// gets evaluated reruns the input read and the map.
		if (_storageLevel != null) {
			mappedData.persist(_storageLevel);
		}
		
		return transformMultipleData(conf, mappedData, _isOutAvro);
	}

	
	@Override
	protected JavaPairRDD<?, Text> transformData(JavaPairRDD<LongWritable, BytesWritable> inputData, boolean isOutAvro) {
		
		final AbstractMioTransformation<?> transformFunc;
		if (isOutAvro) {
			transformFunc = new BytesToSpecificAvroTransformation(getRuntimeEngineConfig(), getComponentId(), 
																  _mapPath, _mapOutElemToOutConnectionId, _connectionId2AvroSchema);
		} else {
			transformFunc = new BytesToTextTransformation(getRuntimeEngineConfig(), getComponentId(), 
														  _mapPath, _mapOutElemToOutConnectionId);
		}
				
	    final JavaPairRDD<?, Text>  mappedData = inputData.flatMapToPair(transformFunc);
		return mappedData;
	}
	
	protected Map<String, JavaRDD<?>> transformMultipleData(Configuration conf, JavaPairRDD<?, Text> mappedData, boolean isOutAvro) throws IOException {
		
		if (isOutAvro) {
			// Unchecked casts: the key type follows from the transformation that transformData
			// chose for the same flag.
			return transformMultipleAvro(conf, (JavaPairRDD<SpecificRecordBase, Text> ) mappedData);
		} else {
			return transformMultipleText(conf, (JavaPairRDD<Text, Text>) mappedData);
		}
	}
	
	private Map<String, JavaRDD<?>> transformMultipleText(Configuration conf, JavaPairRDD<Text, Text> mappedData) {
		
		final Map<String, JavaRDD<?>> mapOutputToRDD = new HashMap<String, JavaRDD<?>>();
		
		// When several element paths share a connection id, the later put rebuilds the same
		// filtered RDD, so the result holds one entry per distinct connection id.
		for (Map.Entry<String, String> entry : _mapOutElemToOutConnectionId.entrySet()) {
			
			final String outputFolder = entry.getValue();		
			// TextValueFilter keeps the pairs that match this connection id, and keys() then drops
			// the Text value.
			final JavaRDD<Text> outputData = mappedData.filter(new TextValueFilter<Text>(outputFolder)).keys();
			
			mapOutputToRDD.put(outputFolder,  outputData);
		}
		
		return mapOutputToRDD;
	}

	private Map<String, JavaRDD<?>> transformMultipleAvro(Configuration conf, JavaPairRDD<SpecificRecordBase, Text> mappedData) {
		
		final Map<String, JavaRDD<?>> mapOutputToRDD = new HashMap<String, JavaRDD<?>>();
		
		// Loops over all registered connections, including those without a schema, because in Avro
		// mode every output is Avro.
		for (String outputConnectionId : _mapOutElemToOutConnectionId.values()) {
			
			final JavaRDD<SpecificRecordBase> outputData = mappedData.filter(new TextValueFilter<SpecificRecordBase>(outputConnectionId)).keys();
			
			mapOutputToRDD.put(outputConnectionId,  outputData);
		}
		
		return mapOutputToRDD;
	
	}
	
}
