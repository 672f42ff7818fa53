/*
 * Assembles a Spark job that reads file input, runs it through a subclass-defined transformation
 * and writes the result to files. Fluent with* methods store the component id, version,
 * TdmSparkConfig, structure, representation codes and output settings. Build then sets reject
 * handling on the context, chooses Avro or byte input from the split type, and delegates to one of
 * the two abstract transformation methods. It saves the resulting pair RDD as Avro when an output
 * schema was given, and as text otherwise. withSparkConfig must be called before build, which
 * reads its split type.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapred.AvroWrapper;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.avro.mapreduce.AvroKeyOutputFormat;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.talend.transform.dataflow.RejectConfigHandler;
import org.talend.transform.dataflow.Representation;
import org.talend.transform.dataflow.hadoop.transform.struct.HadoopStructTransformer;
import org.talend.transform.signature.SignatureType;

public abstract class SparkFileToFileStructBuilder extends AbstractSparkDataTransformBuilder {

    private TdmSparkConfig _tdmSparkConfig;

    protected String _struct;

    protected Representation _repI;

    protected Representation _repO;

    private String _outputPath;

    private String _outputAvroSchema;
    
    private boolean _outputBinary = false;
   
    public SparkFileToFileStructBuilder withComponentId(String componentId) {
        applyComponentId(componentId);
        return this;
    }

    public SparkFileToFileStructBuilder withVersion(String version) {
        applyVersion(version);
        return this;
    }

    public SparkFileToFileStructBuilder withSparkConfig(TdmSparkConfig configParms) {
        this._tdmSparkConfig = configParms;
        return this;
    }

    public SparkFileToFileStructBuilder withTransformConfig(String struct, String repI, String repO) {
        this._struct = struct;
        this._repI = Representation.fromRepCode(repI);
        this._repO = Representation.fromRepCode(repO);
        return this;
    }

    /**
     * Sets only the schema; _outputBinary keeps whatever the other overload set.
     */
    public SparkFileToFileStructBuilder withOutputConfig(String outputPath, String outputAvroSchema) {
        this._outputPath = outputPath;
        this._outputAvroSchema = outputAvroSchema;
        return this;
    }
    
    /**
     * Does not clear a schema set by the other overload, so a non-null schema still makes the
     * output Avro.
     */
    public SparkFileToFileStructBuilder withOutputConfig(String outputPath, boolean outputBinary) {
        this._outputPath = outputPath;
        this._outputBinary = outputBinary;
        return this;
    }

    /**
     * Avro output depends only on a non-null schema string, regardless of _outputBinary.
     */
    protected boolean isAvroOutput() {
        return null != this._outputAvroSchema;
    }

    /**
     * Reads the runtime configuration at call time, so it passes null unless an applyRuntimeConfig
     * overload ran first.
     */
    protected HadoopStructTransformer createTransformer() {
        return new HadoopStructTransformer<>(
                getRuntimeEngineConfig(), getComponentId(), getVersion(),
                this._struct, this._repI, null, this._repO, _outputAvroSchema, this._outputBinary);
    }

    @Override
    public void build(JavaSparkContext sparkCtx) throws IOException {

        // The output format is chosen from isAvroOutput alone, independently of which input branch
        // produced the RDD.
        JavaPairRDD<?, NullWritable> rddOut = buildSparkTransformation(sparkCtx);
        
        configSaveOutputRddAsFile(sparkCtx.hadoopConfiguration(), rddOut, isAvroOutput());
    }

    private  JavaPairRDD<?, NullWritable> buildSparkTransformation(JavaSparkContext sparkCtx) throws IOException {
        // Reject settings are placed on the context before any RDD is built from it.
        RejectConfigHandler.setRejectConfig(sparkCtx, getRuntimeEngineConfig());

        // Split type NONE reads Avro records; any other split type reads
        // LongWritable/BytesWritable pairs. A missing spark config fails here with
        // NullPointerException.
        if (this._tdmSparkConfig.splitType == SignatureType.NONE) {
            JavaPairRDD<AvroWrapper<GenericRecord>, NullWritable> input = this._tdmSparkConfig.getAvroRDD(sparkCtx);
            return buildSparkAvroTransformation(input);
        } else {
            JavaPairRDD<LongWritable, BytesWritable> input = this._tdmSparkConfig.getBytesRDD(sparkCtx);
            return buildSparkBytesTransformation(input);
        }
    }
    
    protected abstract JavaPairRDD<?, NullWritable> buildSparkBytesTransformation(
            JavaPairRDD<LongWritable, BytesWritable> input);

    protected abstract JavaPairRDD<?, NullWritable> buildSparkAvroTransformation(
            JavaPairRDD<AvroWrapper<GenericRecord>, NullWritable> input);

    protected void configSaveOutputRddAsFile(Configuration conf, JavaPairRDD<?, NullWritable> data_m,
            boolean isOutAvro) throws IOException {
        if (isOutAvro) {
            Schema avroSchema;
            try {
                // Any parse failure is rethrown as an IOException that carries the schema text, so
                // callers of build see one checked exception type.
                avroSchema = Schema.parse(this._outputAvroSchema);
            } catch (Exception e) {
                throw new IOException("Failed to parse output Avro schema: " + this._outputAvroSchema, e);
            }

            // The schema and data model are set on this job's configuration, and that
            // configuration is the one passed to the save call below.
            org.apache.hadoop.mapreduce.Job job = org.apache.hadoop.mapreduce.Job.getInstance(conf);
            AvroJob.setOutputKeySchema(job, avroSchema);
            // Registers GenericData as the Avro data model used when the keys are serialized.
            job.getConfiguration().setClass("avro.serialization.data.model", GenericData.class, Object.class);

            // Values are replaced by the NullWritable singleton before writing; the function holds
            // no reference to this builder, which is not serializable.
            data_m.mapValues(v1 -> NullWritable.get()).saveAsNewAPIHadoopFile(this._outputPath,
                    AvroKey.class,
                    NullWritable.class, AvroKeyOutputFormat.class,
                    job.getConfiguration());

        } else {
            // Text output uses the older mapred API; TextOutputFormat writes each key's string
            // form and omits NullWritable values, so each line holds only the key.
            @SuppressWarnings("rawtypes")
            Class<? extends FileOutputFormat> clazzOutputFormat = TextOutputFormat.class;
            Class<?> clazzOutputKey = Text.class;

            data_m.saveAsHadoopFile(this._outputPath, clazzOutputKey, NullWritable.class, clazzOutputFormat);
        }
    }
}
