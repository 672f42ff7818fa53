/*
 * Runs a file-input map transformation and keeps its results as in-memory RDDs, one per output
 * connection, instead of writing files. The with* methods record the component id, runtime and
 * input settings, a map path with an optional storage level, and element-path-to-connection
 * mappings with optional Avro schemas. build takes the (key, Text) pairs from the inherited
 * transformation, where the Text value names a connection. It optionally persists them and splits
 * them into RDDs keyed by connection id. getOutputRddMap returns null until build has run.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.talend.transform.dataflow.hadoop.func.TextValueFilter;

public abstract class  SparkFileToRddMapBuilder extends AbstractSparkFileToDataBuilder<Text>  {

   /**
    * Counts element paths, so two paths mapped to one connection still count as multiple.
    */
   protected boolean isMultipleOutput() {
      return _mapOutElemToOutConnectionId.size() > 1;
   }
   
   @Override
   	protected boolean isAvroOutput() {
		return _connectionId2AvroSchema.size() > 0;
   }   
   
   
   public SparkFileToRddMapBuilder withComponentId(String componentId) {
      this.applyComponentId(componentId);
      return this;
   }

   public SparkFileToRddMapBuilder withRuntimeConfig(long maxIdlePeriod, Map<String, String> executionPropertiesAsString,
         boolean dieOnError, boolean disableOutputAsPayload) {
      // requiresMultipleResults defaults to false in this overload.
      this.applyRuntimeConfig(maxIdlePeriod, executionPropertiesAsString, dieOnError, disableOutputAsPayload, false);
      return this;
   }

   public SparkFileToRddMapBuilder withRuntimeConfig(long maxIdlePeriod,
         Map<String, String> executionPropertiesAsString,
         boolean dieOnError, boolean disableOutputAsPayload, boolean requiresMultipleResults) {
	  this.applyRuntimeConfig(maxIdlePeriod, executionPropertiesAsString, dieOnError, disableOutputAsPayload, requiresMultipleResults);
	  return this;
   }
   
   public SparkFileToRddMapBuilder withRuntimeConfig(long maxIdlePeriod, boolean dieOnError,
         boolean disableOutputAsPayload, boolean requiresMultipleResults) {
      // Empty execution properties leave the context reject-path fallback with nothing to find.
      this.applyRuntimeConfig(maxIdlePeriod, new HashMap<>(), dieOnError, disableOutputAsPayload, requiresMultipleResults);
      return this;
   }
   
   public SparkFileToRddMapBuilder withRuntimeConfig(long maxIdlePeriod, boolean dieOnError,
         boolean disableOutputAsPayload) {
      this.applyRuntimeConfig(maxIdlePeriod, new HashMap<>(), dieOnError, disableOutputAsPayload);
      return this;
   }

   /*
    *  Required - Set the Input, data, map, output configurations
    */   
   public SparkFileToRddMapBuilder withInputConfig(TdmSparkConfig configParms) {
      this.applyInputConfig(configParms);
      return this;
   }
   
   protected String _mapPath;
   
   public SparkFileToRddMapBuilder withTransformConfig(String mapPath, StorageLevel storageLevel) {
      _mapPath = mapPath;
      _storageLevel = storageLevel;
      return this;
   }
   
   public SparkFileToRddMapBuilder withTransformConfig(String mapPath) {
      _mapPath = mapPath;
      return this;
   }
   
   /**
    * Element path to output connection id; a later call with the same element path replaces the
    * earlier connection.
    */
   protected Map<String, String> _mapOutElemToOutConnectionId = new HashMap<String, String>();
   /**
    * Connection id to Avro schema; only non-null schemas are stored.
    */
   protected Map<String, String> _connectionId2AvroSchema = new HashMap<String, String>();
   
   protected StorageLevel _storageLevel;
   /**
    * Filled by build and returned by getOutputRddMap.
    */
   protected Map<String, JavaRDD<?>> _data_o;
   
   public SparkFileToRddMapBuilder withOutputConfig(String outputConnectionId, String elementPath, String avroSchema) {
	  _mapOutElemToOutConnectionId.put(elementPath, outputConnectionId);
      if(avroSchema != null) {
         _connectionId2AvroSchema.put(outputConnectionId, avroSchema);
      }
      return this;
   }

   public SparkFileToRddMapBuilder withOutputConfig(String outputConnectionId, String avroSchema) {
    // The connection id doubles as its element path. For example, withOutputConfig("row1", null)
    // adds row1→row1 and no schema.
    _mapOutElemToOutConnectionId.put(outputConnectionId, outputConnectionId);
    if(avroSchema != null) {
    	_connectionId2AvroSchema.put(outputConnectionId, avroSchema);
    }
    return this;
   }
   
   @Override
   public void build(JavaSparkContext sparkCtx) throws IOException {
      JavaPairRDD<?, Text> data_m = buildSparkTransformation(sparkCtx);
      if (_storageLevel != null) {
         // Each connection filters data_m separately, so persisting avoids recomputing the
         // transformation once per connection.
         data_m.persist(_storageLevel);
      }
      _data_o = transformMultipleData(sparkCtx.hadoopConfiguration(), data_m, this.isAvroOutput(), this.isMultipleOutput());
   }

   public Map<String, JavaRDD<?>> getOutputRddMap() {
      return _data_o;
   }
   
   /**
    * Only defines lazy filter and keys transformations; no Spark job runs until a caller acts on a
    * returned RDD.
    */
   protected Map<String, JavaRDD<?>> transformMultipleData(Configuration conf, JavaPairRDD<?, Text> data_m, boolean isAvroOutput, boolean isMultipleOutput) throws IOException {
	      Map<String, JavaRDD<?>> mapOutputToRDD = new HashMap<>();
	      JavaRDD<?> data_o = null;
	      // Duplicate connection ids build the same filter twice, and the second put replaces the
	      // first. {a→row1, b→row1} yields one entry, row1.
	      for (String outputConnectionId : _mapOutElemToOutConnectionId.values()) {
	         // keys() drops the Text tag, so each output RDD holds only the records for its
	         // connection.
	         data_o = data_m.filter(new TextValueFilter<>(outputConnectionId)).keys();
	         mapOutputToRDD.put(outputConnectionId, data_o);
	      }
	      return mapOutputToRDD;
	}
   
 
}
