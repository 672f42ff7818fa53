package org.talend.transform.dataflow.runtime;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.dataflow.Messages;
import org.talend.transform.runtime.common.CommonExecutionStatus;
import org.talend.transform.runtime.common.ExecutionStatusReport;

/**
 * Base class for all engine runtimes
 * 
 * <br>
 */
public abstract class AbstractTransformRuntime  {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractTransformRuntime.class);

    private String _projectName;
    private final String _componentId;
    private final String _version;
    private final String _componentRelativePath;
    private final RuntimeExecConfiguration _runtimeConfig;

    /**
     * Constructor
     * 
     * @param runtimeConfig
     *            the process's runtime config
     * @param componentId
     *            the id of the component to be executed
     * @param version
     *            the component's version
     * @param componentFullPath
     *            the full path in the local project repository
     * @param componentFolder
     *            the component folder type ("Maps", "Structures", etc ...)
     * @throws Exception
     */
    public AbstractTransformRuntime(RuntimeExecConfiguration runtimeConfig, String componentId, String version, String componentFullPath, String componentFolder) throws Exception {
        _runtimeConfig = runtimeConfig;
        _componentId = componentId;
        _version = version;
        // Example: "/proj/Maps/sub/m1" with folder "Maps" splits into ["", "proj", "Maps", "sub",
        // "m1"], giving project "proj". The prefix "proj/Maps" is found at index 1, so the
        // relative path is "/sub/m1" minus its leading slash, which is "sub/m1".
        _projectName = extractProjectName(componentFullPath);
        // A path not starting with "/" has no project, and construction fails here.
        if(_projectName == null) {
            throw new Exception(Messages.getMessage("AbstractTransformRuntime.noProject_err")); //$NON-NLS-1$
        }
        _componentRelativePath = extractComponentRelativePath(_projectName, componentFolder, componentFullPath);
    }

    /**
     * setUpExecutor, using the local component Id
     * 
     * @throws Exception
     */
    public void setUpExecutor() throws Exception {
        setUpExecutor(_componentId);
    }

    public String getComponentId() {
        return _componentId;
    }

    public String getVersion() {
        return _version;
    }

    public String getProjectName() {
        return _projectName;
    }

    public String getComponentRelativePath() {
        return _componentRelativePath;
    }
    
    public RuntimeExecConfiguration getRuntimeExecConfiguration() {
        return _runtimeConfig;
    }
    
    /**
     * Retrieve the project name from the given component path
     * 
     * @param componentPath
     * @return the project name
     */
    protected static String extractProjectName(String componentPath) {
        // Only a path starting with "/" carries a project name, taken as the first segment after
        // that slash.
        if(componentPath.startsWith("/")) //$NON-NLS-1$
        {
            String[] segments = componentPath.split("/"); //$NON-NLS-1$
            return segments[1];
        }
        return null;
    }

    /**
     * Retrieve the relative path in the project
     * 
     * @param componentPath
     * @return the path
     */
    @SuppressWarnings("hiding")
    protected static String extractComponentRelativePath(String projectName, String folderName, String componentPath) {
        String prefixPath = projectName + "/" + folderName; //$NON-NLS-1$
        // The first occurrence of "project/folder" anywhere in the path is used, and everything
        // after it is the relative path.
        int firstIndex = componentPath.indexOf(prefixPath);
        String relativePath = componentPath.substring(firstIndex + prefixPath.length());
        if(relativePath.startsWith("/")) //$NON-NLS-1$
            relativePath = relativePath.replaceFirst("/", ""); //$NON-NLS-1$
        return relativePath;
    }

    /**
     * Set up the executor
     * 
     * @param instanceId
     *            the component instance ID in the context
     */
    protected abstract void setUpExecutor(String instanceId) throws Exception;

    /**
     * Run the transformation
     * 
     * @param source
     * @param result
     */
    public abstract void run(Source source, Result result) throws Exception;
    
    /**
     * A null status counts as success. ERROR and FATAL raise an exception whose message starts
     * with the component relative path and whose report detail depends on the die-on-error flag.
     * WARN is only logged, and execution goes on.
     */
    protected void checkStatus(CommonExecutionStatus status) throws Exception {
        if(status == null)
            return; // no status provided, means we have nothing to know.
        switch(status.getHighestSeverityLevel()) {
        case ERROR:
        case FATAL:
            String statusStr = ExecutionStatusReport.toString(status,getRuntimeExecConfiguration().isDieOnError());
            throw new Exception(_componentRelativePath + Messages.getMessage("AbstractTransformRuntime.execution_err") + //$NON-NLS-1$ 
                    statusStr);
        // No break here: WARN falls through to default, so it never throws.
        case WARN: {
            if(LOG.isWarnEnabled()) {
                LOG.warn(status.toString());
            }
        }
        default:
            break;
        }
    }

    
}
