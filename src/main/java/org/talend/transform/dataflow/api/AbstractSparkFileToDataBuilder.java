/*
 * Builds the input pair RDD for a file-based transformation and sets up reject-file output first.
 * buildSparkTransformation resolves a reject path, first from the Hadoop configuration and
 * otherwise from the execution properties. When a path is found, it broadcasts the Hadoop
 * configuration and stores it, the path and an append flag on the runtime configuration. It then
 * hands either an Avro RDD or a bytes RDD to a subclass hook. applyInputConfig must run before
 * buildSparkTransformation, or reading the split type throws a NullPointerException.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroWrapper;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.talend.transform.dataflow.hadoop.transform.SerializableHadoopConfiguration;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;
import org.talend.transform.signature.SignatureType;

public abstract class AbstractSparkFileToDataBuilder<V> extends AbstractSparkDataTransformBuilder {
   
   /**
    * Subclass hook for split input whose pairs are LongWritable keys and BytesWritable values; the
    * Avro-output flag is passed through unchanged.
    */
   protected abstract JavaPairRDD<?, V> buildSparkBytesTransformation(JavaPairRDD<LongWritable, BytesWritable> rdd, boolean isAvroOutput);
   /**
    * Subclass hook for unsplit Avro input, where each record is wrapped in the key and the value
    * is NullWritable.
    */
   protected abstract JavaPairRDD<?, V> buildSparkAvroTransformation(JavaPairRDD<AvroWrapper<GenericRecord>, NullWritable> rdd, boolean isAvroOutput);   
   protected abstract boolean isAvroOutput();
   
   /**
    * Set by applyInputConfig; its split type picks the input hook, and it supplies both kinds of
    * RDD.
    */
   private TdmSparkConfig _tdmSparkConfig;
   
   /**
    * Passed by subclasses as the last argument of applyRuntimeConfig; the file-output builder
    * always passes HAS_NO_OUTPUT_CONNECTIONS.
    */
   public static boolean HAS_OUTPUT_CONNECTIONS = true;
   public static boolean HAS_NO_OUTPUT_CONNECTIONS = false;
   
   public static final String CONTEXT_REJECT_FILE_PATH = "context.talend_transform_reject_file_path";
   public static final String SYSTEM_REJECT_FILE_PATH = "talend.transform.reject.file.path";
   public static final String SYSTEM_REJECT_DISABLE_APPEND = "talend.transform.reject.disable.append";

   protected void applyInputConfig(TdmSparkConfig configParms) {
      _tdmSparkConfig = configParms;
   }   

   protected JavaPairRDD<?, V> buildSparkTransformation(JavaSparkContext sparkCtx) throws IOException {
     
	 // Runs before the RDD is built, so the runtime configuration already carries the reject path
	 // and broadcast when a subclass hook reads it.
	 setRejectConfig(sparkCtx, getRuntimeEngineConfig());
	  
      // Only SignatureType.NONE takes the Avro path; every other split type reads raw bytes.
      if (_tdmSparkConfig.splitType == SignatureType.NONE) {
         return buildSparkAvroTransformation(_tdmSparkConfig.getAvroRDD(sparkCtx), this.isAvroOutput());
      } else {
         return buildSparkBytesTransformation(_tdmSparkConfig.getBytesRDD(sparkCtx), this.isAvroOutput());
      }
   }
   
   private void setRejectConfig(JavaSparkContext sparkCtx, RuntimeExecConfiguration runtimeEngineConfig){
		
	   Configuration hadoopConfig = sparkCtx.sc().hadoopConfiguration();
	  
	   String rejectFilePath = getRejectFilePath(hadoopConfig, runtimeEngineConfig);
	   // With no path from either source, the runtime configuration is left exactly as it was.
	   if (rejectFilePath == null) {
		   return;
	   }
	
	   // Hadoop's Configuration is not Java-serializable, so it is wrapped before broadcasting to
	   // executors.
	   Broadcast<SerializableHadoopConfiguration> bConf = sparkCtx.broadcast(new SerializableHadoopConfiguration(hadoopConfig));
	
	   runtimeEngineConfig.setBroadcastHadoopConfig(bConf);
	   runtimeEngineConfig.setRejectFilePath(rejectFilePath);
	   
	   // Appending stays enabled unless the Hadoop configuration sets this key to true.
	   runtimeEngineConfig.setRejectDisableAppend(hadoopConfig.getBoolean(SYSTEM_REJECT_DISABLE_APPEND, false));
   }
	
   private String getRejectFilePath(Configuration hadoopConfig, RuntimeExecConfiguration runtimeEngineConfig) {
		
	   // The Hadoop configuration key takes precedence, and the context property is only a
	   // fallback.
	   String rejectFilePath = hadoopConfig.get(SYSTEM_REJECT_FILE_PATH);
	   
       if (rejectFilePath == null) {
    	   // A non-String value under this key makes the cast throw ClassCastException.
    	   rejectFilePath = (String) runtimeEngineConfig.getExecutionProperties().get(CONTEXT_REJECT_FILE_PATH);
       }
		
       return rejectFilePath;
   }
}
