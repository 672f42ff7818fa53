/*
 * Converts records between structure representations inside a Hadoop dataflow by delegating to a
 * StructTransformRuntime built from the constructor arguments. transformRecord picks an Avro or a
 * text result from the target representation, runs the conversion on the given Source, and appends
 * the produced key to the caller's collection. The runtime is held in a transient field and
 * created on first use, so a deserialized copy builds and sets up its own.
 */
package org.talend.transform.dataflow.hadoop.transform.struct;

import java.util.Collection;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.io.Text;
import org.talend.transform.dataflow.Representation;
import org.talend.transform.dataflow.hadoop.reject.OutputRejectHandler;
import org.talend.transform.dataflow.hadoop.transform.AbstractHadoopDataTransformer;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;
import org.talend.transform.dataflow.runtime.StructTransformRuntime;

import scala.Tuple2;

public class HadoopStructTransformer<K, V> extends AbstractHadoopDataTransformer<K, V> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Transient, so it is null after deserialization and is rebuilt by getStructTransformRuntime
     * on the next record.
     */
    private transient StructTransformRuntime _structTransformer;
    private final Representation _sourceRep;
    private final String _sourceAvroSchema;
    private final Representation _targetRep;
    private final String _targetAvroSchema;
    private boolean _isBinaryOutput;
        
    @SuppressWarnings("hiding")
    public HadoopStructTransformer(RuntimeExecConfiguration runtimeEngineConfig, String componentId, String version,
            String structPath,
            Representation sourceRep, String sourceAvroSchema,
            Representation targetRep, String targetAvroSchema, boolean isBinaryOutput) {
        super(runtimeEngineConfig, componentId, version, structPath);
        _sourceRep = sourceRep;
        _sourceAvroSchema = sourceAvroSchema;
        _targetRep = targetRep;
        _targetAvroSchema = targetAvroSchema;
        _isBinaryOutput = isBinaryOutput;
    }
    
    public StructTransformRuntime getStructTransformRuntime() throws Exception {
        if (_structTransformer == null) {
            // Building the runtime throws if the path does not start with "/", since no project
            // name can then be read from it.
            StructTransformRuntime structTransformer = new StructTransformRuntime(getRuntimeEngineConfig(), getComponentId(), getVersion(), getPath(),
                                                            _sourceRep, _sourceAvroSchema,
                                                            _targetRep, _targetAvroSchema);
            // The field is set only after a set-up that succeeded, so a failed one is tried again.
            structTransformer.setUpExecutor();
            _structTransformer = structTransformer;
        }
        return _structTransformer;
    }


    @Override
    public Collection<Tuple2<K, V>> transformRecord(Collection<Tuple2<K, V>> results, Source source) throws Exception {       
        // Any other target representation, null included, takes the text path, because
        // AVRO.equals(null) is false.
        if (Representation.AVRO.equals(_targetRep)) {
            return transformAvroRecord(results, source);
        }
        else {
            return transformTextRecord(results, source);
        }
    }
    
    
    @SuppressWarnings("unchecked")
    public Collection<Tuple2<K, V>> transformAvroRecord(Collection<Tuple2<K, V>> results, Source source) throws Exception {
        // A new Result is made for each record, while the runtime is shared across calls.
        javax.xml.transform.Result result =  initAvroResult();
        //transform
        getStructTransformRuntime().run(source, result);
        //Track the record
        AvroKey<GenericRecord> key = retrieveAvroResultKey(result, false);
        //Add to the results if the transformation succeed
        if(null != key) {
            // The produced key goes in as K unchecked and the value is always null; a null key
            // adds nothing.
            results.add(new Tuple2<K, V>((K)key, null));
        }
        // The caller's collection is filled in place and returned, not copied.
        return results;
    }
    
    @SuppressWarnings("unchecked")
    public Collection<Tuple2<K, V>> transformTextRecord(Collection<Tuple2<K, V>> results, Source source) throws Exception {
        // The binary flag given at construction chooses how the text result is initialised.
        javax.xml.transform.Result result =  initTextResult(_isBinaryOutput);
        //transform
        getStructTransformRuntime().run(source, result);
        Text key = retrieveTextResultKey(result);
        //Add to the results if the transformation succeed
        if(null != key) {
            results.add(new Tuple2<K, V>((K)key, null));
        }
        return results;
    }

    @Override
    protected boolean isPayloadSource(GenericRecord tRec) {
        // The answer depends only on the configured source representation, never on the record
        // passed in: any non-Avro source counts as a payload.
        return !Representation.AVRO.equals(_sourceRep);
    }

    @Override
    public OutputRejectHandler getOutputRejectHandler() {
        // No reject handler is supplied for this transformer.
        return null;
    }
}
