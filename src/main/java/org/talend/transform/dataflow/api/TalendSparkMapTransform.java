/*
 * Fluent builder that maps the input records and writes the result to one output path as Avro or
 * text files. After aTransformer and the with methods set the component id, runtime, input, map
 * path, output path and optional schema, run reads the input through getRDD, flat-maps it and
 * saves it. Whether an Avro schema is present is the only switch. It chooses both the
 * transformation class and the output format, so the two always agree.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapred.AvroOutputFormat;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.talend.transform.dataflow.spark.map.AbstractMapTransformation;
import org.talend.transform.dataflow.spark.map.BytesToAvroTransformation;
import org.talend.transform.dataflow.spark.map.BytesToTextTransformation;

public class TalendSparkMapTransform extends AbstractTalendSparkDataTransform<NullWritable> {
	
	private String _mapPath;
	
	private String _outputPath;
	
	private String _outputAvroSchema;
	
	
	private TalendSparkMapTransform() throws IOException {
	}
	
	public static TalendSparkMapTransform aTransformer() throws IOException {
		
		return new TalendSparkMapTransform();
	}

	
	public TalendSparkMapTransform withComponentId(String componentId) {
		
		applyComponentId(componentId);
		return this;
	}
	
	public TalendSparkMapTransform withRuntimeConfig(String projectArchives, long maxIdlePeriod, Map<String, String> executionPropertiesAsString) {
		
		applyRuntimeConfig(projectArchives, maxIdlePeriod, executionPropertiesAsString);
		return this;
	}
	
	public TalendSparkMapTransform withRuntimeConfig(String projectArchives, long maxIdlePeriod) {
		
		applyRuntimeConfig(projectArchives, maxIdlePeriod, new HashMap<String, String>()); // no exec properties		
		return this;
	}
	
	public TalendSparkMapTransform withInputConfig(TdmSparkConfig configParms) {
		
		applyInputConfig(configParms);
		return this;
	}
	
	public TalendSparkMapTransform withTransformConfig(String path) {
		
		_mapPath = path;
		return this;
	}
	
	/**
	 * Passing a null schema selects text output for this path.
	 */
	public TalendSparkMapTransform withOutputConfig(String outputPath, String outputAvroSchema) {
		
		_outputPath = outputPath;
		_outputAvroSchema = outputAvroSchema;
		return this;
	}
	
	public void run(JavaSparkContext sparkCtx) throws IOException {

		// The context's own Hadoop configuration is taken so that writeOutputData sets the Avro
		// schema where the save will read it.
		final Configuration conf = sparkCtx.hadoopConfiguration();
		
		final JavaPairRDD<LongWritable, BytesWritable> inputData = getRDD(sparkCtx);
		final boolean isOutAvro = null != _outputAvroSchema;
		final JavaPairRDD<?, NullWritable>  mappedData = transformData(inputData, isOutAvro);
			
		writeOutputData(conf, mappedData, isOutAvro);
	}

	
	@Override
	protected JavaPairRDD<?, NullWritable> transformData(JavaPairRDD<LongWritable, BytesWritable> inputData, boolean isOutAvro) {
		
		final AbstractMapTransformation<?> transformFunc;
		if (isOutAvro) {
			transformFunc = new BytesToAvroTransformation(getRuntimeEngineConfig(), getComponentId(), _mapPath);
		} else {
			transformFunc = new BytesToTextTransformation(getRuntimeEngineConfig(), getComponentId(), _mapPath);		
		}
				
	    // One input record may yield any number of output pairs.
	    final JavaPairRDD<?, NullWritable>  mappedData = inputData.flatMapToPair(transformFunc);
		return mappedData;
	}
	
	protected void writeOutputData(Configuration conf, JavaPairRDD<?, NullWritable> mappedData, boolean isOutAvro) throws IOException {
		
		if (isOutAvro) {
			// The mapred Avro output format reads the record schema from this configuration key,
			// so it must be set before saveAsHadoopFile runs.
			conf.set("avro.output.schema", _outputAvroSchema);
			mappedData.saveAsHadoopFile(_outputPath, AvroKey.class, NullWritable.class, AvroOutputFormat.class);	
		} else {
			// The text format writes only the key on each line when the value is NullWritable.
			mappedData.saveAsHadoopFile(_outputPath, Text.class, NullWritable.class, TextOutputFormat.class);	
		}
		
	}

}
