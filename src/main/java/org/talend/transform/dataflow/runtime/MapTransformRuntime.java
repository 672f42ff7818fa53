package org.talend.transform.dataflow.runtime;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.talend.transform.dataflow.Messages;
import org.talend.transform.runtime.common.MapConfigurationException;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapExecutorFactory;
import org.talend.transform.runtime.common.MapLocation;

/**
 * Runs a map component found under the "Maps" folder of the project named in the path.
 */
public class MapTransformRuntime extends AbstractTransformRuntime {

    private MapExecutor _mapExecutor;

    /**
     * Create a map transform runtime; the map engine is chosen from the runtime config
     * 
     * @param runtimeEngineConfig
     *            the process's runtime config
     * @param componentId
     *            the map identifier
     * @param version
     *            the map version
     * @param mapPath
     *            the wired path of the map
     * @throws Exception
     */
    public MapTransformRuntime(RuntimeExecConfiguration runtimeEngineConfig, String componentId, String version, String mapPath) throws Exception {
        super(runtimeEngineConfig, componentId, version, mapPath, "Maps");
    }

    /**
     * The engine is chosen on first use and cached. Eclipse wins over DSQL when both flags are
     * set, and the standard engine is used when neither is. Flag changes after the first call have
     * no effect.
     */
    private MapExecutor getMapExecutor() {
        if(_mapExecutor == null) {
            if(getRuntimeExecConfiguration().isRequiresEclipseRuntime()) {
                _mapExecutor = MapExecutorFactory.forEclipse();
            } else if(getRuntimeExecConfiguration().isRequiresDSQLRuntime()) {
                _mapExecutor = MapExecutorFactory.forDSQL();
            } else {
                _mapExecutor = MapExecutorFactory.forStandard();
            }
        }
        return _mapExecutor;
    }

    @Override
    public void run(Source source, Result result) throws Exception {
        // getCommand asks the cached executor for a command on every run, built from the current
        // map location.
        MapExecutionCommand command = getCommand();
        // Remettre à jour le command
        command.setSource(source).setResult(result);
        execute(command);
    }

    /**
     * Run the map: perform trees transformation, from a multiple inputs (as a Source map) to a single output
     * 
     * @param sources
     *            a Source map, key is the input name
     * @param result
     *            the single output
     * @throws Exception
     */
    public void run(Map<String, Source> sources, Result result) throws Exception {
        MapExecutionCommand command = getCommand();
        command.setSources(sources).setResult(result);
        execute(command);
    }

    /**
     * Run the map: perform trees transformation, from a single input to a multiple outputs (as a Result map)
     * 
     * @param source
     *            the single input
     * @param results
     *            a Result map, key is the output name
     * @throws Exception
     */
    public void run(Source source, Map<String, Result> results) throws Exception {
        MapExecutionCommand command = getCommand();
        command.setSource(source).setResults(results);
        execute(command);
    }

    /**
     * Run the map: perform trees transformation, from a multiple inputs (as a Source map) to a multiple outputs (as a
     * Result map)
     * 
     * @param sources
     *            a Source map, key is the input name
     * @param results
     *            a Result map, key is the output name
     * @throws Exception
     */
    public void run(Map<String, Source> sources, Map<String, Result> results) throws Exception {
        MapExecutionCommand command = getCommand();
        command.setSources(sources).setResults(results);
        execute(command);
    }

    /**
     * Get a 'Map Execution Command', which will be used to execute the map
     * 
     * @return a new map execution command
     */
    private MapExecutionCommand getCommand() {
        MapExecutor mapExecutor = getMapExecutor();
        return mapExecutor.createMapExecutionCommand(getMapLocation());
    }

    /**
     * Execute the command
     * 
     * @param command
     *            the command to be executed
     * @throws Exception
     */
    private void execute(MapExecutionCommand command) throws Exception {
        // Execution resources are freed in finally, even when execute throws. The status is
        // checked only after they are freed, so an ERROR status still releases them first.
        MapExecutionStatus status = null;
        try {
            // The cast restores MapExecutionCommand, because setExecutionProperties is declared to
            // return a broader type.
            status = ((MapExecutionCommand) command.setExecutionProperties(getRuntimeExecConfiguration().getExecutionProperties())).execute();
        } finally {
            command.freeExecutionResources();
        }
        checkStatus(status);
    }

    
    
    @Override
    protected void setUpExecutor(String mapInstanceId) throws Exception {
        MapExecutor mapExecutor = getMapExecutor();
        if(mapExecutor == null)
            throw new MapConfigurationException(Messages.getMessage("MapTransformRuntime.noMapExec_err")); //$NON-NLS-1$
        mapExecutor.setUp(mapInstanceId, getMapLocation());
    }
    
    
    private MapLocation getMapLocation() {
        // A new location is built on each call from the project name, relative path and version
        // fixed at construction.
        return new MapLocation(getProjectName(), getComponentRelativePath(), getVersion());
    }
}
