package org.talend.transform.dataflow.runtime;

import java.io.Serializable;
import java.util.Map;

import org.apache.spark.broadcast.Broadcast;
import org.talend.transform.dataflow.hadoop.transform.SerializableHadoopConfiguration;

/**
 * 
 * Runtime execution configuration
 * <br>
 */
public class RuntimeExecConfiguration implements Serializable {
    /**
     * Instances are serialized together with the transformers that hold them, so every field must
     * stay serializable. This includes every value put into the execution properties map.
     */
    private static final long serialVersionUID = 1L;
    
    @Deprecated
    private long _maxIdlePeriod = 30000l;
    /**
     * This stays null until set, and a null map is what both runtimes then pass to their commands.
     */
    private Map<String, Object> _executionProperties;
    private boolean _dieOnError;
    private Broadcast<SerializableHadoopConfiguration> _broadcastHadoopConfig;
    private String _rejectFilePath;
    private boolean _rejectDisableAppend;
    /**
     * By default the input is not treated as a payload while the output is.
     */
    private boolean _disableInputAsPayload = true;
    private boolean _disableOutputAsPayload = false;
    private boolean _requiresMultipleSources;
    private boolean _requiresMultipleResults = false;
    /**
     * MapTransformRuntime checks the Eclipse flag before the DSQL flag, so Eclipse wins when both
     * are true. StructTransformRuntime reads only the Eclipse flag.
     */
    private boolean _requiresEclipseRuntime;
    private boolean _requiresStandardRuntime;
    private boolean _requiresDSQLRuntime;

    /**
     * Get the delay in milliseconds to notify map execution inactivity
     * 
     * @return the max idle time
     * @deprecated
     */
    @Deprecated
    public long getMaxIdlePeriod() {
        return _maxIdlePeriod;
    }

    
    /**
     * Sets the delay in milliseconds to notify map execution inactivity
     * 
     * @deprecated
     */
    @Deprecated
    public RuntimeExecConfiguration setMaxIdlePeriod(long maxIdlePeriod) {
        // Setters that return this can be chained. The setters for multiple sources, broadcast
        // config, reject settings and engine flags return void and cannot be chained.
        _maxIdlePeriod = maxIdlePeriod;
        return this;
    }


    /**
     * Get the execution properties to be passed to the executor
     * 
     * @return properties
     */
    public Map<String, Object> getExecutionProperties() {
        return _executionProperties;
    }

    /**
     * Set the execution properties to be passed to the executor
     * 
     * @param executionProperties
     */
    public RuntimeExecConfiguration setExecutionProperties(Map<String, Object> executionProperties) {
        this._executionProperties = executionProperties;
        return this;
    }
    
    /**
     * Get the 'die on error' execution flag
     * @return true to die on failure
     */
    public boolean isDieOnError() {
        // checkStatus passes this flag to ExecutionStatusReport when it builds the error message.
        return _dieOnError;
    }
    
    /**
     * Set the 'die on error' execution flag
     * @param dieOnError true to die on failure
     */
    public RuntimeExecConfiguration setDieOnError(boolean dieOnError) {
        this._dieOnError = dieOnError;
        return this;
    }
    
    /**
     * Set the 'disableInputAsPayload' execution flag
     * @param disableInputAsPayload true to disable the input as a Payload
     * @return this {@link RuntimeExecConfiguration} instance
     */
    public RuntimeExecConfiguration setDisableInputAsPayload(boolean disableInputAsPayload) {
        _disableInputAsPayload = disableInputAsPayload;
        return this;
    }
    
    /**
     * Get the 'disableInputAsPayload' execution flag
     * 
     * @return true to disable the input as a Payload
     */
    public boolean isDisableInputAsPayload() {
        return _disableInputAsPayload;
    }
    
    /**
     * Set the 'disableOutputAsPayload' execution flag
     * @param disableOutputAsPayload true to disable the output as a Payload
     * @return this {@link RuntimeExecConfiguration} instance
     */
    public RuntimeExecConfiguration setDisableOutputAsPayload(boolean disableOutputAsPayload) {
        this._disableOutputAsPayload = disableOutputAsPayload;
        return this;
    }
    
    /**
     * Get the 'disableOutputAsPayload' execution flag
     * @return true to disable the output as a Payload
     */
    public boolean isDisableOutputAsPayload() {
        return _disableOutputAsPayload;
    }

    /**
     * @return true if the map expects multiple sources, false if the map expects a single source
     */
    public boolean requiresMultipleSources() {
        return _requiresMultipleSources;
    }

    /**
     * Defines if the map expects multiple sources or a single one
     * @param requiresMultipleSources
     */
    public void setRequiresMultipleSources(boolean requiresMultipleSources) {
        this._requiresMultipleSources = requiresMultipleSources;
    }

    /**
     * Set the 'requiresMultipleResults' execution flag
     * @param requiresMultipleResults true if the map requires multiple results (written by the map)
     * @return this {@link RuntimeExecConfiguration} instance
     */
    public RuntimeExecConfiguration setRequiresMultipleResults(boolean requiresMultipleResults) {
        this._requiresMultipleResults = requiresMultipleResults;
        return this;
    }

    /**
     * @return the 'requiresMultipleResults' execution flag
     */
    @SuppressWarnings("javadoc")
    public boolean isRequiresMultipleResults() {
        return _requiresMultipleResults;
    }
    
    /**
     * Get the broadcasted Hadoop configuration
     * 
     * @return the {@link SerializableHadoopConfiguration}
     */
    public Broadcast<SerializableHadoopConfiguration> getBroadcastHadoopConfig() {
        return _broadcastHadoopConfig;
    }

    /**
     * Broadcast the Hadoop configuration
     * @param broadcastHadoopConfig the configuration to broadcast
     */
    public void setBroadcastHadoopConfig(Broadcast<SerializableHadoopConfiguration> broadcastHadoopConfig) {
        this._broadcastHadoopConfig = broadcastHadoopConfig;
    }

    /**
     * Get the Reject file path
     * @return the reject file path
     */
    public String getRejectFilePath() {
        return _rejectFilePath;
    }
    
    /**
     * Set the Reject file path
     * @param rejectFilePath
     */
    public void setRejectFilePath(String rejectFilePath){
        this._rejectFilePath = rejectFilePath;
    }
    
    /**
     * @return true to disabled append in reject file
     */
    public boolean isRejectDisableAppend() {
        return _rejectDisableAppend;
    }
    
    /**
     * Set if the reject file append mode is disabled
     * @param rejectDisableAppend true to disabled append in reject file
     */
    public void setRejectDisableAppend(boolean rejectDisableAppend) {
        this._rejectDisableAppend = rejectDisableAppend;
    }
    
    /**
     * @return true if the operation requires the Eclipse runtime standard engine, false for the light Java engine
     */
    public boolean isRequiresEclipseRuntime() {
        return _requiresEclipseRuntime;
    }
    
    /**
     * Set the 'requireEclipseRuntime' operation flag
     * @param requireEclipseRuntime true if the operation requires the Eclipse runtime standard engine, false for the light Java engine
     */
    public void setRequiresEclipseRuntime(boolean requireEclipseRuntime) {
        this._requiresEclipseRuntime = requireEclipseRuntime;
    }

    /**
     * @return true if the operation requires the standard runtime engine (Eclipse or Java engines), false for the lighter XML engine
     */
    public boolean isRequiresStandardRuntime() {
        return _requiresStandardRuntime;
    }

    /**
     * Set the 'requiresStandardRuntime' operation flag
     * @param requiresStandardRuntime true if the operation requires the standard runtime engine (Eclipse or Java engines),
     *                               false for the lighter XML engine
     */
    public void setRequiresStandardRuntime(boolean requiresStandardRuntime) {
        this._requiresStandardRuntime = requiresStandardRuntime;
    }

    /**
     * @return true if the operation requires the DSQL runtime engine, false for the light Java engine
     */
    public boolean isRequiresDSQLRuntime() {
        return _requiresDSQLRuntime;
    }

    /**
     * @param requiresDSQLRuntime true if the operation requires the DSQL runtime engine, false for the light Java engine
     */
    public void setRequiresDSQLRuntime(boolean requiresDSQLRuntime) {
        this._requiresDSQLRuntime = requiresDSQLRuntime;
    }
    
}
