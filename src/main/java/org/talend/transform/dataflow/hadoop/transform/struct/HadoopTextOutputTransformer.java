/*
 * Runs each Source record through the shared struct runtime into a fresh text result and emits the
 * produced Text as a key with an empty value. Unlike the Avro variant, the caller chooses the
 * target representation.
 */
package org.talend.transform.dataflow.hadoop.transform.struct;

import java.util.Collection;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.talend.transform.dataflow.Representation;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;

import scala.Tuple2;

public class HadoopTextOutputTransformer extends AbstractHadoopStructTransformer<Text, NullWritable> {

    private static final long serialVersionUID = 1L;

    public HadoopTextOutputTransformer(RuntimeExecConfiguration runtimeEngineConfig, String componentId,
            String structPath, Representation sourceRep, Representation targetRep) {
        super(runtimeEngineConfig, componentId, structPath, sourceRep, targetRep);
    }

    @Override
    public Collection<Tuple2<Text, NullWritable>> transformRecord(Collection<Tuple2<Text, NullWritable>> results,
            Source source) throws Exception {
        // A new result is created per record, so no output carries over from the previous record.
        Result result = initTextResult();
        getStructTransformRuntime().run(source, result);
        Text key = retrieveTextResultKey(result);
        // A record that yields no key adds no entry.
        if (null != key) {
            // The value is a null reference, not a NullWritable instance.
            results.add(new Tuple2<>(key, null));
        }
        return results;
    }

}
