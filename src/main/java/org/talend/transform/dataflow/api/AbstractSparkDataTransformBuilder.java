/*
 * Holds the shared state of Spark transformation builders: a component id, a version and a
 * RuntimeExecConfiguration, which subclasses read back through the getters while build runs
 * against a JavaSparkContext. Every applyRuntimeConfig overload ends in the seven-argument form.
 * That form creates a fresh configuration on each call, so a later call replaces everything an
 * earlier one set. The shorter overloads supply an empty property map, and where the source and
 * result flags are missing they pass the single-source and single-result constants, both false.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.spark.api.java.JavaSparkContext;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;

public abstract class AbstractSparkDataTransformBuilder {

    public static boolean HAS_NO_OUTPUT_CONNECTIONS = false;

    public static boolean HAS_NO_INPUT_CONNECTIONS = false;
    
    
    /**
     * Values for the requiresMultipleSources and requiresMultipleResults arguments: the MULTIPLE
     * constants are true and the SINGLE ones false.
     */
    protected static boolean REQUIRES_MULTIPLESOURCES_API = true;

    protected static boolean REQUIRES_SINGLESOURCE_API = false;
    
    protected static boolean REQUIRES_MULTIPLERESULTS_API = true;

    protected static boolean REQUIRES_SINGLERESULT_API = false;
    
    /**
     * Null until an applyRuntimeConfig overload runs; getRuntimeEngineConfig returns it as is.
     */
    private RuntimeExecConfiguration _runtimeEngineConfig;

    private String _componentId;

    private String _version;

    protected void applyComponentId(String componentId) {
        this._componentId = componentId;
    }

    protected void applyVersion(String version) {
        this._version = version;
    }

    /**
     * Applies the runtime configuration used to build the transformation.
     *
     * @param maxIdlePeriod maximum idle period of the runtime engine.
     * @param executionPropertiesAsString properties for the transformation execution; entries with null values
     * are ignored.
     * @param dieOnError whether the execution stops on error.
     */
    public void applyRuntimeConfig(long maxIdlePeriod,
            Map<String, String> executionPropertiesAsString, boolean dieOnError,
            boolean requiresEclipseRuntime, boolean requiresDSQLRuntime,
            boolean requiresMultipleSources, boolean requiresMultipleResults) {

        this._runtimeEngineConfig = new RuntimeExecConfiguration();
        this._runtimeEngineConfig.setMaxIdlePeriod(maxIdlePeriod);
        this._runtimeEngineConfig.setDieOnError(dieOnError);
        
        // A new map of Object values is built, so the caller's String map is neither stored nor
        // changed; executionPropertiesAsString must not be null, or entrySet() throws
        // NullPointerException.
        Map<String, Object> executionProperties = new HashMap<String, Object>();

        // Removes all null values from input Map
        Set<Entry<String, String>> entrySet = executionPropertiesAsString.entrySet();

        for (Entry<String, String> propEntry : entrySet) {
            // Only the value is tested, so {"a":"1","b":null} becomes {"a":"1"}, while a null key
            // with a non-null value is kept, since HashMap allows it.
            if (propEntry.getValue() != null) {
                executionProperties.put(propEntry.getKey(), propEntry.getValue());
            }
        }

        this._runtimeEngineConfig.setExecutionProperties(executionProperties);
        this._runtimeEngineConfig.setRequiresMultipleSources(requiresMultipleSources);
        this._runtimeEngineConfig.setRequiresMultipleResults(requiresMultipleResults);
        this._runtimeEngineConfig.setRequiresEclipseRuntime(requiresEclipseRuntime);
        this._runtimeEngineConfig.setRequiresDSQLRuntime(requiresDSQLRuntime);

        // With the DSQL runtime, allowJavaCall defaults to "true" in the map given to the
        // configuration above; an explicit caller value such as "false" is kept, because the key
        // is checked before writing.
        if (requiresDSQLRuntime) {
            if (!executionProperties.containsKey("org.talend.transform.dsql.allowJavaCall")) {
                executionProperties.put("org.talend.transform.dsql.allowJavaCall",
                        Boolean.TRUE.toString());
            }
        }

    }

    
    /**
     * No execution properties, single source and single result.
     */
    public void applyRuntimeConfig(long maxIdlePeriod, 
                                   boolean dieOnError, 
                                   boolean requiresEclipseRuntime, 
                                   boolean requiresDSQLRuntime) {
        
        applyRuntimeConfig(maxIdlePeriod, 
                new HashMap<String, String>(), 
                dieOnError, 
                requiresEclipseRuntime, 
                requiresDSQLRuntime,
                REQUIRES_SINGLESOURCE_API,
                REQUIRES_SINGLERESULT_API);
    }

    
    /**
     * Caller's properties, single source and single result.
     */
    public void applyRuntimeConfig(long maxIdlePeriod,
            Map<String, String> executionPropertiesAsString, boolean dieOnError,
            boolean requiresEclipseRuntime, boolean requiresDSQLRuntime) {

        applyRuntimeConfig(maxIdlePeriod, executionPropertiesAsString, 
                dieOnError, 
                requiresEclipseRuntime, 
                requiresDSQLRuntime,
                REQUIRES_SINGLESOURCE_API,
                REQUIRES_SINGLERESULT_API);

    }
    
    
    /**
     * No execution properties, with caller-chosen source and result modes.
     */
    public void applyRuntimeConfig(long maxIdlePeriod, 
            boolean dieOnError, 
            boolean requiresEclipseRuntime,
            boolean requiresDsqlRuntime,
            boolean requiresMultipleSources, 
            boolean requiresMultipleResults) {

        applyRuntimeConfig(maxIdlePeriod, new HashMap<String, String>(), 
                dieOnError, 
                requiresEclipseRuntime, 
                requiresDsqlRuntime,
                requiresMultipleSources,
                requiresMultipleResults);
    }


    public RuntimeExecConfiguration getRuntimeEngineConfig() {
        return this._runtimeEngineConfig;
    }
    
    public String getComponentId() {
        return this._componentId;
    }

    public String getVersion() {
        return this._version;
    }

    /**
     * Implemented by subclasses to assemble the transformation on the given context, reading the
     * state applied above.
     */
    public abstract void build(JavaSparkContext sparkContext) throws IOException;


}
