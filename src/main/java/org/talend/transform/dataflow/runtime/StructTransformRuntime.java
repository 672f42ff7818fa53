/*
 * Runs one structure conversion per call from a Source to a Result for a component stored under
 * the project's "Structures" folder. The converter is chosen once from the runtime configuration
 * and kept. setUpExecutor passes it the location, both representation codes and both Avro schemas,
 * while each run builds a fresh command from the location and the codes alone. A run frees the
 * command's resources, then hands the status to checkStatus, which throws on ERROR or FATAL and
 * logs WARN.
 */
package org.talend.transform.dataflow.runtime;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.talend.transform.dataflow.Messages;
import org.talend.transform.dataflow.Representation;
import org.talend.transform.runtime.common.StructConfigurationException;
import org.talend.transform.runtime.common.StructConversionCommand;
import org.talend.transform.runtime.common.StructConversionStatus;
import org.talend.transform.runtime.common.StructConverter;
import org.talend.transform.runtime.common.StructConverterFactory;
import org.talend.transform.runtime.common.StructLocation;

public class StructTransformRuntime extends AbstractTransformRuntime {
    
    private final String _sourceRep;
    private final String _sourceAvroSchema;
    private final String _resultRep;
    private final String _resultAvroSchema;
    private StructConverter _structConverter;
    
    public StructTransformRuntime(RuntimeExecConfiguration runtimeEngineConfig, String componentId, String version, String structPath, Representation sourceRep, String sourceAvroSchema, Representation resultRep, String resultAvroSchema) throws Exception {
        // Representations are reduced to their rep codes before delegating.
        this(runtimeEngineConfig, componentId, version, structPath, sourceRep.getRepCode(), sourceAvroSchema, resultRep.getRepCode(), resultAvroSchema);
    }
    
    public StructTransformRuntime(RuntimeExecConfiguration runtimeEngineConfig, String componentId, String version, String structPath, String sourceRep, String sourceAvroSchema, String resultRep, String resultAvroSchema) throws Exception {
        // The base parses the path: "/proj/Structures/a/b" gives project "proj" and relative path
        // "a/b"; a path without a leading "/" throws.
        super(runtimeEngineConfig, componentId, version, structPath,"Structures");
        _sourceRep = sourceRep;
        _sourceAvroSchema = sourceAvroSchema;
        _resultRep = resultRep;
        _resultAvroSchema = resultAvroSchema;
    }
    
    /**
     * Only the Eclipse flag is consulted here; otherwise the standard converter is used, whatever
     * the DSQL flag says.
     */
    private StructConverter getStructConverter() {
        if(_structConverter == null) {
            if(getRuntimeExecConfiguration().isRequiresEclipseRuntime()) {
                _structConverter = StructConverterFactory.forEclipse();                
            } else {
                _structConverter = StructConverterFactory.forStandard();                
            }
        }
        return _structConverter;        
    }

    @Override
    public void run(Source source, Result result) throws Exception {
        StructConverter structConverter = getStructConverter();
        StructConversionCommand command = structConverter.createStructConversionCommand(getStructLocation(), _sourceRep, _resultRep);
        // If convert throws, the exception propagates after cleanup and checkStatus is not
        // reached.
        StructConversionStatus status;
        try {
            status = ((StructConversionCommand) command.setSource(source).setResult(result).setExecutionProperties(getRuntimeExecConfiguration().getExecutionProperties())).convert();
        } finally {
            // Resources are freed before the status is checked, so an ERROR status is raised only
            // after cleanup. A failed conversion frees them too.
            command.freeConversionResources();
        }
        // A null status is ignored.
        checkStatus(status);
    }
    
    @Override
    protected void setUpExecutor(String componentId) throws Exception {        
        StructConverter structConverter = getStructConverter();
        if(structConverter == null)
            throw new StructConfigurationException(Messages.getMessage("StructTransformRuntime.noStructConverter_err")); //$NON-NLS-1$
        // The Avro schemas reach the converter only through this set-up call, not through run.
        structConverter.setUp(componentId, getStructLocation(), _sourceRep, _sourceAvroSchema, _resultRep, _resultAvroSchema);
    }
    
    private StructLocation getStructLocation() {
        // A new location is built on each call from project, relative path and version.
        return new StructLocation(getProjectName(), getComponentRelativePath(), getVersion());
    }
    
}
