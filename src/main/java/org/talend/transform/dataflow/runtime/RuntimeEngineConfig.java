/*
 * Serializable settings holder for the engine wrapper: project archive names, idle period,
 * execution properties and a die-on-error flag. Each setter returns this so calls can be chained,
 * and RuntimeEngineWrapper.start reads the first three.
 */
package org.talend.transform.dataflow.runtime;

import java.io.Serializable;
import java.util.Map;

public class RuntimeEngineConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Comma-separated archive names; if left null, RuntimeEngineWrapper.start fails with
     * IllegalArgumentException.
     */
    private String _projectArchives;

    /**
     * A value of 0 or below makes the wrapper run without an activity monitor.
     */
    private long _maxIdlePeriod = 30000;

    private Map<String, Object> _executionProperties;

    protected boolean _dieOnError;

    public String getProjectArchives() {
        return _projectArchives;
    }

    public RuntimeEngineConfig setProjectArchives(String projectArchives) {
        this._projectArchives = projectArchives;
        return this;
    }

    public long getMaxIdlePeriod() {
        return _maxIdlePeriod;
    }

    public RuntimeEngineConfig setMaxIdlePeriod(long maxIdlePeriod) {
        this._maxIdlePeriod = maxIdlePeriod;
        return this;
    }

    public Map<String, Object> getExecutionProperties() {
        return _executionProperties;
    }

    public RuntimeEngineConfig setExecutionProperties(Map<String, Object> executionProperties) {
        this._executionProperties = executionProperties;
        return this;
    }

    public boolean isDieOnError() {
        return _dieOnError;
    }

    public RuntimeEngineConfig setDieOnError(boolean dieOnError) {
        this._dieOnError = dieOnError;
        return this;
    }
}
