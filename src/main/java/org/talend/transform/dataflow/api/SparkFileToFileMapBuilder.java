/*
 * Runs a file-to-file map transformation and writes its results to Hadoop files. Callers chain the
 * with* methods to set the component id, runtime, input, transform and output settings, and then
 * call build. build gets (key, Text) pairs from the inherited transformation, optionally persists
 * them and then writes them. The Text value names the target folder. The write mode depends on two
 * flags: output is Avro when any folder has a schema, and it is multiple when more than one
 * element path is registered.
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
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.talend.transform.dataflow.hadoop.func.TextToNullWritablePairFunction;
import org.talend.transform.dataflow.hadoop.func.TextValueFilter;

public abstract class SparkFileToFileMapBuilder extends AbstractSparkFileToDataBuilder<Text> {

   public SparkFileToFileMapBuilder withComponentId(String componentId) {
      this.applyComponentId(componentId);
      return this;
   }

   /**
    * Always reports no output connections, since results go to files rather than downstream
    * connections.
    */
   public SparkFileToFileMapBuilder withRuntimeConfig(long maxIdlePeriod, Map<String, String> executionPropertiesAsString,
         boolean dieOnError) {
      this.applyRuntimeConfig(maxIdlePeriod, executionPropertiesAsString, dieOnError, HAS_NO_OUTPUT_CONNECTIONS);
      return this;
   }

   public SparkFileToFileMapBuilder withRuntimeConfig(long maxIdlePeriod, boolean dieOnError) {
      // Uses empty execution properties, so the context reject-path fallback finds nothing.
      this.applyRuntimeConfig(maxIdlePeriod, new HashMap<>(), dieOnError, HAS_NO_OUTPUT_CONNECTIONS);
      return this;
   }

   public SparkFileToFileMapBuilder withInputConfig(TdmSparkConfig configParms) {
      this.applyInputConfig(configParms);
      return this;
   }
   
   protected String _mapPath;
   protected String _outputPath;
   protected String _outputFolder;
   /**
    * Folder name to Avro schema; one entry is enough to switch every write to Avro.
    */
   protected Map<String, String> _outFolderToAvroSchema = new HashMap<String, String>();   
   /**
    * Element path to output folder; a repeated element path overwrites its earlier folder.
    */
   protected Map<String, String> _outMapElemToFolder = new HashMap<String, String>();
   
   private StorageLevel _storageLevel;

   /**
    * Counts element paths, not folders. For example, {a→x, b→x} has size 2 and is multiple, yet
    * the Text branch saves only folder x once.
    */
   protected boolean isMultipleOutput() {
      return _outMapElemToFolder.size() > 1;
   }
   
   @Override
   protected boolean isAvroOutput() {
      return _outFolderToAvroSchema.size() > 0;
   }
   
   public SparkFileToFileMapBuilder withTransformConfig(String mapPath, StorageLevel storageLevel) {
      _mapPath = mapPath;
      _storageLevel = storageLevel;
      return this;
   }
   
   /**
    * Leaves _storageLevel untouched, so it stays null unless an earlier call set it.
    */
   public SparkFileToFileMapBuilder withTransformConfig(String mapPath) {
      _mapPath = mapPath;
      return this;
   }
   
   /**
    * Each call overwrites _outputPath and _outputFolder, so single-output mode uses the folder
    * from the last call; a null schema leaves that folder as Text.
    */
   public SparkFileToFileMapBuilder withOutputConfig(String outputPath, String outputFolder, String elementPath, String avroSchema) {
      _outputFolder = outputFolder;
      _outputPath = outputPath;
      _outMapElemToFolder.put(elementPath, outputFolder);
      if(avroSchema != null) {
         _outFolderToAvroSchema.put(outputFolder, avroSchema);
      }
      return this;
   }
   
   public SparkFileToFileMapBuilder withOutputConfig(String outputPath, String avroSchema) {
      // Single-output shorthand. withOutputConfig("/out", s) registers element "" to folder ""
      // with schema s, so build writes Avro straight to /out.
      return withOutputConfig(outputPath, "", "", avroSchema);
   }
       
   
   @Override
   public void build(JavaSparkContext sparkCtx) throws IOException {
      JavaPairRDD<?, Text> data_m = buildSparkTransformation(sparkCtx);
      // Persisting matters in multiple mode, where each folder filters data_m in its own Spark
      // job.
      if (null != _storageLevel) {
         data_m.persist(_storageLevel);
      }   
      configSaveOutputRddAsFile(sparkCtx.hadoopConfiguration(), data_m, this.isAvroOutput(), this.isMultipleOutput());
    }

   protected void configSaveOutputRddAsFile(Configuration conf, JavaPairRDD<?, Text> data_m, boolean isAvroOutput,
         boolean isMultipleOutput) throws IOException {
      // The four conditions cover each combination of the two flags, so exactly one branch writes.
      // Here there is one save per folder that has a schema.
      if (isAvroOutput && isMultipleOutput) {
         for (Map.Entry<String, String> entry : _outFolderToAvroSchema.entrySet()) {
            String outputFolder = entry.getKey();
            String avroSchema = entry.getValue();
            // saveAsHadoopFile reads the context's Hadoop configuration, which conf is in build,
            // so the schema must be set just before each save, one folder at a time.
            conf.set("avro.output.schema", avroSchema);
            @SuppressWarnings("unchecked")
            JavaPairRDD<AvroKey<GenericRecord>, Text> data_i = (JavaPairRDD<AvroKey<GenericRecord>, Text>) data_m;
            // Keeps the pairs TextValueFilter selects for this folder, drops the folder tag and
            // writes the keys with NullWritable values under _outputPath/folder.
            data_i.filter(new TextValueFilter<>(outputFolder)).keys().mapToPair(new TextToNullWritablePairFunction<>())
                  .saveAsHadoopFile(this._outputPath + "/" + outputFolder, AvroKey.class, NullWritable.class,
                        AvroOutputFormat.class);
         }
      }
      if (isAvroOutput && !isMultipleOutput) {
         // Looks up the schema by the last configured folder; with the shorthand overload that
         // folder is "".
         String outputAvroSchema = _outFolderToAvroSchema.get(this._outputFolder);
         conf.set("avro.output.schema", outputAvroSchema);
         @SuppressWarnings("unchecked")
         JavaPairRDD<AvroKey<GenericRecord>, Text> data_i = (JavaPairRDD<AvroKey<GenericRecord>, Text>) data_m;
         data_i.keys().mapToPair(new TextToNullWritablePairFunction<>()).saveAsHadoopFile(this._outputPath, AvroKey.class,
               NullWritable.class, AvroOutputFormat.class);
      }
      if (!isAvroOutput && isMultipleOutput) {
         // multiple Text output, dynamic data
         // Element paths that share a folder are saved together, once per folder.
         for (String outputFolder : new HashSet<String>(_outMapElemToFolder.values())) {
            @SuppressWarnings("unchecked")
            JavaPairRDD<Text, Text> data_i = (JavaPairRDD<Text, Text>) data_m;
            // For example, _outputPath "/out" and folder "a" give "/out/a".
            String mioSubPath = this._outputPath + "/" + outputFolder;
            data_i.filter(new TextValueFilter<>(outputFolder))
                  .keys().mapToPair(new TextToNullWritablePairFunction<>())
                  .saveAsNewAPIHadoopFile(mioSubPath, Text.class, NullWritable.class, TextOutputFormat.class, conf);
         } // for
      }
      if (!isAvroOutput && !isMultipleOutput) {
         // All keys are written unfiltered directly to _outputPath, without their folder value.
         data_m.keys().mapToPair(new TextToNullWritablePairFunction<>()).saveAsHadoopFile(this._outputPath, Text.class, NullWritable.class,
               org.apache.hadoop.mapred.TextOutputFormat.class);
      }
   }
   

}
