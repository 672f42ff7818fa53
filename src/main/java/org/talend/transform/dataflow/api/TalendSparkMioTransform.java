/*
 * Fluent builder for a map with several outputs that writes each output to its own folder under
 * one base path. Each withOutputConfig call links an element path to a folder and, when given a
 * schema, records the Avro schema for that folder. run flat-maps the input once into pairs
 * carrying a Text value and optionally persists that RDD. It then filters the RDD per folder and
 * saves each part under outputPath/folder as text or Avro files. Avro is chosen when any folder
 * has a schema.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapred.AvroOutputFormat;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.talend.transform.dataflow.spark.func.TextToNullWritablePairFunction;
import org.talend.transform.dataflow.spark.func.TextValueFilter;
import org.talend.transform.dataflow.spark.mio.AbstractMioTransformation;
import org.talend.transform.dataflow.spark.mio.BytesToAvroTransformation;
import org.talend.transform.dataflow.spark.mio.BytesToTextTransformation;

public class TalendSparkMioTransform extends AbstractTalendSparkDataTransform<Text> {
	
	private String _mapPath;
	
	private String _outputPath;
	
	/**
	 * Keyed by folder and holding only folders given a schema; in Avro mode these are the only
	 * folders written.
	 */
	private Map<String, String> _outMapPathToAvroSchema = new HashMap<String, String>();
	
	/**
	 * Keyed by element path; several paths may point at the same folder.
	 */
	private Map<String, String> _outMapElemToFolder = new HashMap<String, String>();
	
	private StorageLevel _storageLevel;
	
	
	private TalendSparkMioTransform() throws IOException {
	}
	
	public static TalendSparkMioTransform aTransformer() throws IOException {
		
		return new TalendSparkMioTransform();
	}

	
	public TalendSparkMioTransform withComponentId(String componentId) {
		
		applyComponentId(componentId);
		return this;
	}
	
	public TalendSparkMioTransform withRuntimeConfig(String projectArchives, long maxIdlePeriod, Map<String, String> executionPropertiesAsString) {
		
		applyRuntimeConfig(projectArchives, maxIdlePeriod, executionPropertiesAsString);
		return this;
	}
	
	public TalendSparkMioTransform withRuntimeConfig(String projectArchives, long maxIdlePeriod) {
		
		applyRuntimeConfig(projectArchives, maxIdlePeriod, new HashMap<String, String>()); // no exec properties		
		return this;
	}
	
	public TalendSparkMioTransform withInputConfig(TdmSparkConfig configParms) {
		
		applyInputConfig(configParms);
		return this;
	}
	
	public TalendSparkMioTransform withTransformConfig(String mapPath, StorageLevel storageLevel) {
		
		_mapPath = mapPath;
		_storageLevel = storageLevel;
		return this;
	}
	
	public TalendSparkMioTransform withOutputConfig(String outputPath, String outputFolder, String elementPath, String avroSchema) {
		
		// The base path is overwritten on each call, so the last call decides where every folder
		// is written.
		_outputPath = outputPath;
		_outMapElemToFolder.put(elementPath, outputFolder);
		if (avroSchema != null) {
			_outMapPathToAvroSchema.put(outputFolder, avroSchema);
		}
		return this;
	}
	
	public void run(JavaSparkContext sparkCtx) throws IOException {

		final Configuration conf = sparkCtx.hadoopConfiguration();
		
		final JavaPairRDD<LongWritable, BytesWritable> inputData = getRDD(sparkCtx);
		// With even one schema the whole run is Avro and folders without a schema are not written.
		// For example, folder A with a schema and folder B without one produce only outputPath/A.
		final boolean isOutAvro = _outMapPathToAvroSchema.size() > 0; // Hybrid case not allowed for now
		final JavaPairRDD<?, Text>  mappedData = transformData(inputData, isOutAvro);
		
		// Every folder's save filters this RDD again. Persisting it keeps the input read and the
		// map from running once per folder.
		if (null != _storageLevel) {
			mappedData.persist(_storageLevel);
		}
			
		writeOutputData(conf, mappedData, isOutAvro);
	}

	
	@Override
	protected JavaPairRDD<?, Text> transformData(JavaPairRDD<LongWritable, BytesWritable> inputData, boolean isOutAvro) {
		
		final AbstractMioTransformation<?> transformFunc;
		if (isOutAvro) {
			transformFunc = new BytesToAvroTransformation(getRuntimeEngineConfig(), getComponentId(), _mapPath, _outMapElemToFolder);
		} else {
			transformFunc = new BytesToTextTransformation(getRuntimeEngineConfig(), getComponentId(), _mapPath, _outMapElemToFolder);		
		}
				
	    final JavaPairRDD<?, Text>  mappedData = inputData.flatMapToPair(transformFunc);
		return mappedData;
	}
	
	protected void writeOutputData(Configuration conf, JavaPairRDD<?, Text> mappedData, boolean isOutAvro) throws IOException {
		
		if (isOutAvro) {
			writeMultipleAvro(conf, mappedData);
		} else {
			writeMultipleText(conf, mappedData);
		}
		
	}
	
	private void writeMultipleText(Configuration conf, JavaPairRDD<?, Text> mappedData) {
		
		
		// Element paths that share a folder are saved together, once per folder.
		for (final String outputFolder : new HashSet<String>(_outMapElemToFolder.values())) {
			
			// Unchecked cast, valid because text mode used BytesToTextTransformation in
			// transformData.
			final JavaPairRDD<Text, Text> textData = (JavaPairRDD<Text, Text>) mappedData;
			
			final String mioSubPath = _outputPath + "/" + outputFolder;
			
			// Keeps the pairs that TextValueFilter matches for this folder, drops the Text value
			// and pairs each key with NullWritable, which the text format leaves out of each line.
			textData.filter(new TextValueFilter<Text>(outputFolder))
				    .keys()
			        .mapToPair(new TextToNullWritablePairFunction<Text>())
				    .saveAsNewAPIHadoopFile(mioSubPath, Text.class, NullWritable.class, TextOutputFormat.class, conf);
		
		}
	}
	
	
	private void writeMultipleAvro(Configuration conf, JavaPairRDD<?, Text> mappedData) {
		
		for (Map.Entry<String, String> entry : _outMapPathToAvroSchema.entrySet()) {
			final String outputFolder = entry.getKey();
			final String avroSchema = entry.getValue();
			
			// The schema goes into the shared configuration just before each save, and each save
			// runs at once, so each folder is written with its own schema. Setting it after the
			// save would give the folder the previous folder's schema.
			conf.set("avro.output.schema", avroSchema);
			
			final JavaPairRDD<AvroKey<GenericRecord>, Text>  avroData = (JavaPairRDD<AvroKey<GenericRecord>, Text>) mappedData;
			
			// This mapred save takes the context's Hadoop configuration, which is the same object
			// as conf here, so it sees the schema set above.
			avroData.filter(new TextValueFilter<AvroKey<GenericRecord>>(outputFolder))
				    .keys()
			        .mapToPair(new TextToNullWritablePairFunction<AvroKey<GenericRecord>>())
					.saveAsHadoopFile(_outputPath + "/" + outputFolder, AvroKey.class, NullWritable.class, AvroOutputFormat.class);
		}
	}

}
