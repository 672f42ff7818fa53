/*
 * Maps one input source to zero or more generic Avro records, each paired with a null value. An
 * Avro result holder is created, and the map runtime from AbstractMapTransformation writes into
 * it. The records found in the holder are then collected as keys.
 */
package org.talend.transform.dataflow.spark.map;

import java.util.Collection;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.io.NullWritable;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;

import scala.Tuple2;

/**
 * Function which:
 * <ul>
 * <li>input: bytes</li>
 * <ul>
 * <li>the bytes can be anything: text, avro...</li>
 * </ul>
 * <li>output:</li>
 * <ul>
 * <li>key: avro</li>
 * <li>value: null</li>
 * </ul>
 * </ul>
 *
 */

public class BytesToAvroTransformation extends AbstractMapTransformation<AvroKey<GenericRecord>> {

    private static final long serialVersionUID = 1L;

    public BytesToAvroTransformation(RuntimeEngineConfig runtimeEngineConfig, String componentId, String mapPath) {
        super(runtimeEngineConfig, componentId, mapPath);
    }

    @Override
    protected void transformRecord(Collection<Tuple2<AvroKey<GenericRecord>, NullWritable>> results, Source source)
            throws Exception {
        // A fresh result is created for each source because the keys are read back from this same
        // object after run.
        Result result = initAvroResult();
        getMapTransformRuntime().run(source, result);
        Collection<AvroKey<GenericRecord>> keys = retrieveAvroResultKeys(result, false);
        // A null collection adds nothing, so a source may yield no output tuples.
        if (null != keys) {
            for (AvroKey<GenericRecord> key : keys) {
                results.add(new Tuple2<AvroKey<GenericRecord>, NullWritable>(key, null));
            }
        }
    }

}
