/*
 * Converts one record from the given source representation into a single Avro GenericRecord
 * through the struct runtime, with the target fixed to AVRO. Each record gets a fresh Result, and
 * at most one tuple is added.
 */
package org.talend.transform.dataflow.spark.struct;

import java.util.Collection;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.io.NullWritable;
import org.talend.transform.dataflow.Representation;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;

import scala.Tuple2;

public class BytesToAvroTransformation extends AbstractStructTransformation<AvroKey<GenericRecord>> {

	private static final long serialVersionUID = 1L;

	public BytesToAvroTransformation(RuntimeEngineConfig runtimeEngineConfig, String componentId, String structPath,
			Representation sourceRep) {
		// Callers choose only the source side; the target is always AVRO here.
		super(runtimeEngineConfig, componentId, structPath, sourceRep, Representation.AVRO);
	}

	@Override
	protected void transformRecord(Collection<Tuple2<AvroKey<GenericRecord>, NullWritable>> results, Source record)
			throws Exception {
		Result result = initAvroResult();
		getStructTransformRuntime().run(record, result);
		AvroKey<GenericRecord> key = retrieveAvroResultKey(result, false);
		if (null != key) {
			// The value slot holds a plain null, not a NullWritable instance; the type parameter
			// only names the slot.
			results.add(new Tuple2<>(key, null));
		}
	}

}
