/*
 * Converts each Source record into an Avro GenericRecord. For every record it prepares a new Avro
 * result, lets the shared struct runtime write into it, and wraps the produced record in an
 * AvroKey with an empty value.
 */
package org.talend.transform.dataflow.hadoop.transform.struct;

import java.util.Collection;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.io.NullWritable;
import org.talend.transform.dataflow.Representation;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;

import scala.Tuple2;

public class HadoopGenericAvroOutputTransformer extends
        AbstractHadoopStructTransformer<AvroKey<GenericRecord>, NullWritable> {

    private static final long serialVersionUID = 1L;

    public HadoopGenericAvroOutputTransformer(RuntimeExecConfiguration runtimeEngineConfig, String componentId,
            String structPath, Representation sourceRep) {
        // The target representation is fixed to AVRO; only the source representation varies.
        super(runtimeEngineConfig, componentId, structPath, sourceRep, Representation.AVRO);
    }

    @Override
    public Collection<Tuple2<AvroKey<GenericRecord>, NullWritable>> transformRecord(
            Collection<Tuple2<AvroKey<GenericRecord>, NullWritable>> results, Source source) throws Exception {
        Result result = initAvroResult();
        getStructTransformRuntime().run(source, result);
        AvroKey<GenericRecord> key = retrieveAvroResultKey(result, false);
        // If no key is retrieved, the record adds nothing, so the collection can come back
        // unchanged.
        if (null != key) {
            // The value is a null reference, not a NullWritable instance.
            results.add(new Tuple2<>(key, null));
        }
        // The collection passed in is returned, so callers can collect the output of many records
        // in one collection.
        return results;
    }

}
