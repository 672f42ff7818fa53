package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapred.AvroOutputFormat;
import org.apache.avro.mapred.AvroWrapper;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.dataflow.RejectConfigHandler;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.dataflow.hadoop.func.TextToNullWritablePairFunction;
import org.talend.transform.dataflow.hadoop.func.TextValueFilter;
import org.talend.transform.dataflow.hadoop.reject.OutputRddRejectHandler;
import org.talend.transform.dataflow.hadoop.reject.OutputRejectHandler;
import org.talend.transform.dataflow.hadoop.transform.map.AbstractHadoopMapTransformer;
import org.talend.transform.dataflow.hadoop.transform.map.HadoopGenericTextOutputTransformer;
import org.talend.transform.dataflow.hadoop.transform.map.HadoopSpecificTextOutputTransformer;
import org.talend.transform.signature.SignatureType;

/**
 * Base implementation to create Hadoop transformations to be invoked by Spark
 * jobs for Avro records or File splits
 *
 */
public abstract class SparkFileTransformBuilder extends AbstractSparkDataTransformBuilder {

    /**
     * SLF4J logger used to emit debug information.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SparkFileTransformBuilder.class);

    /**
     * Spark configuration for input/output parameters
     */
    protected TdmSparkConfig _tdmSparkConfig;

    /**
     * Map configuration path
     */
    protected String _mapPath;

    /**
    * Storage level for RDD persistence - null disables persistence
    */
    protected StorageLevel _storageLevel;

    /**
     * Mapping of output row ids to output descriptors
     */
    protected Map<String, RowDetails> _outputRowIdToDetails;

    /**
     * Mapping of output row ids to RDD (populated by {@link #build} and retrieved
     * by {@link #getOutputRddMap()}
     */
    protected Map<String, JavaRDD<?>> _data_o;

    /**
     * Default constructor
     */
    public SparkFileTransformBuilder() {
        _outputRowIdToDetails = new HashMap<String, RowDetails>();
    }

    /**
     * Set the component id
     *
     * @param componentId
     *            name of the component
     * @return {@link SparkFileTransformBuilder}
     */
    public SparkFileTransformBuilder withComponentId(String componentId) {
        applyComponentId(componentId);
        return this;
    }

    /**
     * Set the component version
     *
     * @param version
     *            component version
     * @return {@link SparkFileTransformBuilder}
     */
    public SparkFileTransformBuilder withVersion(String version) {
        applyVersion(version);
        return this;
    }

    /**
     * Set the transformation configuration detail
     *
     * @param mapPath
     *            path to map definition
     * @param storageLevel
     *            persistance configuration
     * @return {@link SparkFileTransformBuilder}
     */
    public SparkFileTransformBuilder withTransformConfig(String mapPath, StorageLevel storageLevel) {
        this._mapPath = mapPath;
        this._storageLevel = storageLevel;
        return this;
    }

    /**
     * The storage level is left as it was, which is null unless set earlier, so persistence stays
     * disabled.
     */
    public SparkFileTransformBuilder withTransformConfig(String mapPath) {
        this._mapPath = mapPath;
        return this;
    }

    /**
     * Set the input configuration detail
     *
     * @param configParms
     *            input configuration definition
     * @return {@link SparkFileTransformBuilder}
     */
    public SparkFileTransformBuilder withInputConfig(TdmSparkConfig configParms) {
        this._tdmSparkConfig = configParms;
        return this;
    }

    /**
     * Set the output configuration detail
     *
     * @param rowId
     *            row identifier in the map
     * @param outputFolder
     *            output folder for an Avro file
     * @param elementPath
     *            XPath for each element representing a new Avro record
     * @param avroSchema
     *            Avro schema
     * @return {@link SparkFileTransformBuilder}
     */
    public SparkFileTransformBuilder withOutputConfig(String rowId, String outputFolder, String elementPath,
            String avroSchema) {
        // Row ids are map keys, so reusing a row id replaces the earlier output. A null folder
        // keeps this output as an RDD.
        this._outputRowIdToDetails.put(rowId, new RowDetails(elementPath, avroSchema, outputFolder,
                outputFolder != null, rowId, RowDetails.RowType.MAIN));
        return this;
    }

    /**
     * Set the output configuration detail
     *
     * @param rowId
     *            row identifier in the map
     * @param outputFolder
     *            output folder for an Avro file
     * @param elementPath
     *            XPath for each element representing a new Avro record
     * @param avroSchema
     *            Avro schema
     * @param rowType
     *            row type
     * @return {@link SparkFileTransformBuilder}
     */
    public SparkFileTransformBuilder withOutputConfig(String rowId, String outputFolder, String elementPath,
            String avroSchema, RowDetails.RowType rowType) {
        this._outputRowIdToDetails.put(rowId,
                new RowDetails(elementPath, avroSchema, outputFolder, outputFolder != null, rowId, rowType));
        return this;
    }

    /**
     * Set the output configuration details
     *
     * @param rowId
     *            row identifier in the map
     * @param outputFolder
     *            output folder for an Avro file
     * @param elementPath
     *            XPath for each element representing a new Avro record
     * @param isBinaryOutput
     *            specify if output is expected to be a binary file (output agnostic)
     * 
     * @return {@link SparkFileTransformBuilder}
     */
    public SparkFileTransformBuilder withOutputConfig(String rowId, String outputFolder, String elementPath,
            boolean isBinaryOutput) {
        _outputRowIdToDetails.put(rowId, new RowDetails(elementPath, outputFolder, rowId, isBinaryOutput));
        return this;
    }

    /**
     * Set the output path details such as file || rdd
     *
     * @param outputPath
     *            path configuration
     * @param isBinaryOutput
     *            specify if output is expected to be a binary file (output agnostic)
     * @return {@link SparkFileTransformBuilder}
     */
    public SparkFileTransformBuilder withOutputPath(String outputPath, boolean isBinaryOutput) {
        // The path serves as row id, folder and filter key, so registering the same path twice
        // keeps only the last call.
        this._outputRowIdToDetails.put(outputPath, new RowDetails(null, outputPath, outputPath, isBinaryOutput));
        return this;
    }

    /**
     * Set the output path details with a specific schema
     *
     * @param outputPath
     *            path configuration file || rdd
     * @param avroSchema
     *            avro schema
     * @return {@link SparkFileTransformBuilder}
     */
    public SparkFileTransformBuilder withOutputPath(String outputPath, String avroSchema) {
        // A non-null schema with a non-null path makes this an Avro file output.
        this._outputRowIdToDetails.put(outputPath,
                new RowDetails(null, avroSchema, outputPath, false, outputPath, RowDetails.RowType.MAIN));
        return this;
    }

    /**
     *
     * @param outputPath
     *            path configuration file || rdd
     * @return {@link SparkFileTransformBuilder}
     */
    public SparkFileTransformBuilder withOutputPath(String outputPath) {
        // With no schema, this path is written as a text file unless it is null, in which case the
        // output is kept as an RDD.
        this._outputRowIdToDetails.put(outputPath,
                new RowDetails(null, null, outputPath, false, outputPath, RowDetails.RowType.MAIN));
        return this;
    }

    private JavaPairRDD<?, Text> buildSparkTransformation(JavaSparkContext sparkCtx) throws IOException {
        // Set reject configuration thresholds
        RejectConfigHandler.setRejectConfig(sparkCtx, getRuntimeEngineConfig());

        // A split type of NONE means the input is read as Avro records. Any other split type reads
        // raw bytes.
        if (_tdmSparkConfig.splitType == SignatureType.NONE) {
            return buildSparkAvroTransformation(_tdmSparkConfig.getAvroRDD(sparkCtx));
        } else {
            return buildSparkBytesTransformation(_tdmSparkConfig.getBytesRDD(sparkCtx));
        }
    }

    /**
     * Build spark transformation from bytes
     *
     * @param bytesRDD
     *            bytes values for records defined as per the configuration
     * @return transformed records paired with their output filter key
     */
    protected abstract JavaPairRDD<?, Text> buildSparkBytesTransformation(
            JavaPairRDD<LongWritable, BytesWritable> bytesRDD);

    /**
     * Build spark transformation for avro records
     *
     * @param avroRDD
     *            avro records defined as per the configuration
     * @return transformed records paired with their output filter key
     */
    protected abstract JavaPairRDD<?, Text> buildSparkAvroTransformation(
            JavaPairRDD<AvroWrapper<GenericRecord>, NullWritable> avroRDD);

    /**
     * True only when every output has no folder. An empty output map also returns true.
     */
    protected boolean hasRddOutput() {
        for (RowDetails outputDetails : _outputRowIdToDetails.values()) {
            if (!isOutputAsRdd(outputDetails)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applied to schemaless inputs where no metadata are required for main output
     * 
     * @return {@link AbstractHadoopMapTransformer}
     */
    protected AbstractHadoopMapTransformer createTransformer() {
        AbstractHadoopMapTransformer mapTransformer = null;

        // Only when every output stays in memory is the specific text transformer used. Any file
        // output selects the generic one. Both receive only the MAIN rows.
        if (hasRddOutput()) {
            mapTransformer = new HadoopSpecificTextOutputTransformer<>(getRuntimeEngineConfig(), getComponentId(),
                    getVersion(), _mapPath, getRows(RowDetails.RowType.MAIN));
        } else {
            mapTransformer = new HadoopGenericTextOutputTransformer<>(getRuntimeEngineConfig(), getComponentId(),
                    getVersion(), _mapPath, getRows(RowDetails.RowType.MAIN));
        }
        // The reject handler may be null when no RDD reject output with a schema is configured.
        mapTransformer.setRejectHandler(createRejectHandler());

        return mapTransformer;
    }

    /**
     * LinkedHashMap keeps the iteration order of the source map, which is a HashMap, so the order
     * across row ids is unspecified.
     */
    private Map<String, RowDetails> getRows(RowDetails.RowType rowType) {
        Map<String, RowDetails> rowsOfType = new LinkedHashMap<String, RowDetails>();
        for (Map.Entry<String, RowDetails> outRowIdToDetails : _outputRowIdToDetails.entrySet()) {
            // Provide all outputs of MAIN required for schema information on record's
            // details that will also be consumed by the "no schema transformer"
            if (rowType.equals(outRowIdToDetails.getValue()._type)) {
                rowsOfType.put(outRowIdToDetails.getKey(), outRowIdToDetails.getValue());
            }
        }
        return rowsOfType;
    }

    /**
     * The first REJECT row found is used. With several REJECT rows, which one wins depends on
     * HashMap order. The result is null when there is no reject row, when it has no schema, or
     * when it is written to a folder.
     */
    private OutputRejectHandler createRejectHandler() {
        OutputRejectHandler rejectHandler = null;
        RowDetails rejectRowDetails = null;
        for (Map.Entry<String, RowDetails> outRowIdToDetails : _outputRowIdToDetails.entrySet()) {
            RowDetails rowDetails = outRowIdToDetails.getValue();
            if (RowDetails.RowType.REJECT.equals(rowDetails._type)) {
                rejectRowDetails = outRowIdToDetails.getValue();
                break;
            }
        }

        // No reject row configured
        if (rejectRowDetails == null) {
            return null;
        }

        String schemaStr = rejectRowDetails._schemaString;
        // Flow has no metadata defined
        if (schemaStr == null) {
            // rejectHandler is still null here, so a schemaless reject row yields no handler.
            return rejectHandler;
        }

        if (isOutputAsRdd(rejectRowDetails)) {
            // Handle output as RDD
            rejectHandler = new OutputRddRejectHandler(schemaStr, rejectRowDetails._filterKey);
        }

        return rejectHandler;
    }

    @Override
    public void build(JavaSparkContext sparkCtx) throws IOException {
        // withInputConfig must have been called before build, since the split type and input RDD
        // come from that configuration.
        JavaPairRDD<?, Text> data_m = buildSparkTransformation(sparkCtx);

        // Each output filters data_m separately, so without persistence every save or RDD use
        // would rerun the whole transformation. With a single output nothing is reused, so
        // persisting is skipped. A null storage level always disables it.
        if (_storageLevel != null && hasMultipleOutputs(RowDetails.RowType.values())) {
            data_m.persist(_storageLevel);
        }

        _data_o = transformMultipleData(sparkCtx, data_m);

    }

    /**
     * @return Map of output id to RDD
     */
    public Map<String, JavaRDD<?>> getOutputRddMap() {
        // This is null until build has run.
        return _data_o;
    }

    /**
     * Counts outputs whose type is among the given types and returns as soon as a second one is
     * found. With no types given, the result is false.
     */
    protected boolean hasMultipleOutputs(RowDetails.RowType... rowType) {
        int outputCount = 0;
        List<RowDetails.RowType> rowTypes = Arrays.asList(rowType);
        for (RowDetails outputRowDetails : _outputRowIdToDetails.values()) {
            if (rowTypes.contains(outputRowDetails._type)) {
                outputCount++;
            }

            if (outputCount > 1) {
                return true;
            }
        }

        return false;
    }

    protected Map<String, JavaRDD<?>> transformMultipleData(JavaSparkContext sparkCtx, JavaPairRDD<?, Text> data_m)
            throws IOException {
        // Setup transformer output filters
        Map<String, JavaRDD<?>> filteredOutputs = setFilters(data_m);

        return triggerActionIfRequired(sparkCtx, filteredOutputs);
    }

    /**
     *
     * Trigger an action such as save as text / avro file if required
     * 
     * @param sparkCtx
     * @param filteredOutputs
     * @return map of filter key to RDD for outputs kept as RDD
     * @throws IOException
     */
    private Map<String, JavaRDD<?>> triggerActionIfRequired(JavaSparkContext sparkCtx,
            Map<String, JavaRDD<?>> filteredOutputs) throws IOException {
        // Validate configured output folder(s) before any Spark save actions
        validateOutputFolders();
        // The result is keyed by the filter key, not the row id, and holds only outputs kept as
        // RDD. File outputs are written here as Spark actions and are not returned.
        Map<String, JavaRDD<?>> mapOutputToRDD = new HashMap<>();

        // validateOutputFolders runs first, so an invalid folder raises its error before any
        // output of this call is saved.
        for (Map.Entry<String, RowDetails> outputRowDetails : _outputRowIdToDetails.entrySet()) {
            String rowId = outputRowDetails.getKey();
            RowDetails outputDetails = outputRowDetails.getValue();
            // Every row id is present here because setFilters iterates over the same map.
            JavaRDD<?> data_o = filteredOutputs.get(rowId);

            if (isOutputAsRdd(outputDetails)) {
                // Do nothing except adding RDD to result
                mapOutputToRDD.put(outputDetails._filterKey, data_o);
            } else if (isOutputAsAvroFile(outputDetails)) {
                // Trigger an action to write an Avro file
                sparkCtx.hadoopConfiguration().set("avro.output.schema", outputDetails._schemaString);
                // The S3 committer key is unset on the context's configuration before the save, so
                // the save's copy of the configuration no longer carries it.
                configOutputAsAvroFile(sparkCtx.hadoopConfiguration(), data_o, outputDetails._folderPath);
            } else if (isOutputAsTextFile(outputDetails)) {
                configOutputAsTextFile(sparkCtx.hadoopConfiguration(), data_o, outputDetails._folderPath);
            } else if (isOutputAsBinaryFile(outputDetails)) {
                configOutputAsBinaryFile(sparkCtx.hadoopConfiguration(), data_o, outputDetails._folderPath);
            } else {
                throw new IOException("No compatible output configuration has been specified");
            }
        }

        return mapOutputToRDD;
    }

    private Map<String, JavaRDD<?>> setFilters(JavaPairRDD<?, Text> data_m) throws IOException {
        Map<String, JavaRDD<?>> filteredOutputs = new HashMap<>();

        // Setup transformer output filters
        boolean requiresFilter = hasMultipleOutputs(RowDetails.RowType.values());
        for (Map.Entry<String, RowDetails> outputRowDetails : _outputRowIdToDetails.entrySet()) {
            RowDetails outputDetails = outputRowDetails.getValue();

            // With more than one output each one is filtered by its key,
            // else no filter is required
            JavaRDD<?> data_o = requiresFilter
                    ? data_m.filter(new TextValueFilter<>(outputDetails._filterKey)).keys()
                    : data_m.keys();
            filteredOutputs.put(outputRowDetails.getKey(), data_o);
        }

        return filteredOutputs;
    }

    /**
     * A null folder means the output is kept as an RDD. This check comes first in
     * triggerActionIfRequired, so schema and binary flags are ignored for such outputs.
     */
    private static boolean isOutputAsRdd(RowDetails outputDetails) {
        return outputDetails._folderPath == null;
    }

    /**
     * An Avro file needs both a folder and a schema. Without a schema, the binary flag chooses
     * between text and binary output.
     */
    protected static boolean isOutputAsAvroFile(RowDetails outputDetails) {
        return outputDetails._schemaString != null && outputDetails._folderPath != null;
    }

    protected static boolean isOutputAsTextFile(RowDetails outputDetails) {
        return outputDetails._schemaString == null && outputDetails._folderPath != null
                && !outputDetails._isBinaryType;
    }

    protected static boolean isOutputAsBinaryFile(RowDetails outputDetails) {
        return outputDetails._schemaString == null && outputDetails._folderPath != null
                && outputDetails._isBinaryType;
    }

    private static void configOutputAsAvroFile(Configuration conf, JavaRDD<?> data_o, String outputFolder)
            throws IOException {
        // Trigger an action to write an Avro file
        unsetS3CommitterFactoryIfNeeded(conf, outputFolder);
        // AvroOutputFormat belongs to the old mapred API, so Avro uses saveAsHadoopFile, while
        // text and binary outputs use the new API with an explicit configuration.
        data_o.mapToPair(new TextToNullWritablePairFunction<>()).saveAsHadoopFile(outputFolder, AvroKey.class,
                NullWritable.class, AvroOutputFormat.class);
    }

    private static void configOutputAsTextFile(Configuration conf, JavaRDD<?> data_o, String outputFolder)
            throws IOException {
        // Trigger an action to write a Text file
        unsetS3CommitterFactoryIfNeeded(conf, outputFolder);
        data_o.mapToPair(new TextToNullWritablePairFunction<>()).saveAsNewAPIHadoopFile(outputFolder, Text.class,
                NullWritable.class, TextOutputFormat.class, conf);
    }

    private static void configOutputAsBinaryFile(Configuration conf, JavaRDD<?> data_o, String outputFolder)
            throws IOException {
        // Trigger an action to write a binary archive (ex: zip) file
        unsetS3CommitterFactoryIfNeeded(conf, outputFolder);
        data_o.mapToPair(new TextToNullWritablePairFunction<>()).saveAsNewAPIHadoopFile(outputFolder, Text.class,
                NullWritable.class, TextOutputFormat.class, conf);
    }

    /**
     * Unset the S3 committer factory configuration for a given S3 output scheme if
     * applicable and attempt to create a temporary Hadoop FileSystem to validate
     * connectivity based on the configured failfast property. This method is only
     * applied to S3 schemes (s3a, s3n, s3) and will remove the corresponding
     * mapreduce.outputcommitter.factory.scheme.<scheme> key so the default
     * committer is used.
     *
     * @param conf
     *            Hadoop configuration to modify
     * @param outputFolder
     *            output folder URI
     * @throws java.io.IOException
     *             if failfast is enabled and an S3 connectivity error occurs
     */
    static void unsetS3CommitterFactoryIfNeeded(Configuration conf, String outputFolder) throws IOException {
        // A null or blank folder leaves the configuration unchanged and skips the check.
        if (outputFolder == null) {
            return;
        }

        String trimmed = outputFolder.trim();
        if (trimmed.isEmpty()) {
            return;
        }

        String detectedScheme = null;
        int colonIdx = trimmed.indexOf(':');
        if (colonIdx > 0) {
            detectedScheme = trimmed.substring(0, colonIdx);
            // This is the URI scheme syntax: a letter followed by letters, digits, "+", "-" or
            // ".". Anything else before the colon is not taken as a scheme.
            if (!detectedScheme.matches("[a-zA-Z][a-zA-Z0-9+\\-.]*")) {
                detectedScheme = null;
            }
        }

        // Only handle S3 schemes here
        if ("s3a".equalsIgnoreCase(detectedScheme) || "s3n".equalsIgnoreCase(detectedScheme)
                || "s3".equalsIgnoreCase(detectedScheme)) {

            String normalizedScheme = detectedScheme.toLowerCase();
            String key = "mapreduce.outputcommitter.factory.scheme." + normalizedScheme;
            String val = conf.get(key);
            if (val != null) {
                // Log at debug level so the message is not emitted in default production logs
                LOG.debug("Unsetting Hadoop conf key '{}' (value: '{}') for S3 output scheme: {}", key, val,
                        detectedScheme);
                conf.unset(key);
            } else {
                LOG.debug("No Hadoop conf key '{}' found for S3 output scheme: {}", key, detectedScheme);
            }

            // Attempt a lightweight connectivity check only for S3-family schemes
            boolean failFast = conf.getBoolean("talend.dataflow.s3.failfast", false);
            // Building a FileSystem for the URI is the connectivity check. When failFast is false
            // (the default), URI and connection errors are only logged at debug level and the save
            // still goes ahead.
            try {
                URI uri = new URI(trimmed);
                FileSystem fs = null;
                try {
                    // A new instance, not the shared cached one, so that closing it below
                    // leaves the file system of the save open.
                    fs = FileSystem.newInstance(uri, conf);
                } finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                            // ignore
                            LOG.debug("Error closing test FileSystem for URI {}: {}", uri, e.getMessage());
                        }
                    }
                }
            } catch (URISyntaxException e) {
                // With failFast set, a malformed S3 URI stops the job before any data is written.
                if (failFast) {
                    throw new IOException(Messages.getString("invalid.s3.uri", outputFolder, e.getMessage()), e);
                } else {
                    // record message at debug level to avoid noisy warnings in non-failing cases
                    LOG.debug("Invalid S3 URI for output folder '{}' but failFast is false: {}", outputFolder,
                            e.getMessage());
                }
            } catch (IOException | RuntimeException e) {
                // With failFast set, a connection failure is raised here instead of surfacing
                // later during the save.
                if (failFast) {
                    throw new IOException(Messages.getString("unable.connect.s3", outputFolder, e.getMessage()), e);
                } else {
                    // Use debug level to reduce default logging noise; detailed diagnostics are
                    // available when debugging/troubleshooting.
                    LOG.debug("Unable to connect to S3 for output folder '{}' but failFast is false: {}", outputFolder,
                            e.getMessage());
                }
            }
        } else if (detectedScheme != null) {
            // Log at debug level so runtime logs are quieter for non-S3 schemes
            LOG.debug("Detected non-S3 scheme '{}'. Not unsetting any S3 committer factory configuration.",
                    detectedScheme);
        }
    }

    /**
     * Validate configured output folders and fail fast with a clear IOException if
     * any folder paths are clearly invalid. This check is intentionally
     * conservative and only rejects obvious user mistakes such as an empty string
     * or a scheme-only value like "hdfs://" or "file://".
     *
     * @throws java.io.IOException
     *             if any output folder is detected as clearly invalid
     */
    void validateOutputFolders() throws IOException {
        // All invalid folders are collected, so one exception lists every bad output rather than
        // only the first.
        ArrayList<String> bad = new ArrayList<>();
        for (Map.Entry<String, RowDetails> outputRowDetails : _outputRowIdToDetails.entrySet()) {
            RowDetails outputDetails = outputRowDetails.getValue();
            String folder = outputDetails._folderPath;
            if (folder == null) {
                // RDD output (no folder configured) - nothing to validate
                continue;
            }
            String trimmed = folder.trim();
            if (trimmed.isEmpty()) {
                bad.add(Messages.getString("invalid.output.folder.empty", outputRowDetails.getKey()));
                continue;
            }

            // If the folder looks like just a scheme (e.g. "hdfs://" or "file:"), it's
            // invalid for writing
            if (trimmed.matches("^[a-zA-Z][a-zA-Z0-9+\\-.]*:/*$")) {
                // extract scheme portion
                int colonIdx = trimmed.indexOf(':');
                String scheme = colonIdx > 0 ? trimmed.substring(0, colonIdx) : null;
                if (scheme == null || scheme.isEmpty()) {
                    bad.add(folder + " (rowId=" + outputRowDetails.getKey() + ")");
                } else {
                    bad.add(Messages.getString("invalid.output.folder.schemeOnly", folder, scheme,
                            outputRowDetails.getKey()));
                }
            }
        }
        if (!bad.isEmpty()) {
            // The messages are joined with ", " into a single exception.
            throw new IOException(Messages.getString("invalid.output.folders", String.join(", ", bad)));
        }
    }

}
