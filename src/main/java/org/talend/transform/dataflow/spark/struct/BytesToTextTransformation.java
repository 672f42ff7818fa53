/*
 * Converts one record between caller-chosen representations through the struct runtime and emits
 * the text result as a key. Each call creates a fresh text Result, runs the conversion and adds at
 * most one tuple.
 */
package org.talend.transform.dataflow.spark.struct;

import java.util.Collection;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.talend.transform.dataflow.Representation;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;

import scala.Tuple2;

public class BytesToTextTransformation extends AbstractStructTransformation<Text> {

	private static final long serialVersionUID = 1L;

	public BytesToTextTransformation(RuntimeEngineConfig runtimeEngineConfig, String componentId, String structPath,
			Representation sourceRep, Representation targetRep) {
		super(runtimeEngineConfig, componentId, structPath, sourceRep, targetRep);
	}

	@Override
	protected void transformRecord(Collection<Tuple2<Text, NullWritable>> results, Source record) throws Exception {
		Result result = initTextResult();
		getStructTransformRuntime().run(record, result);
		Text key = retrieveTextResultKey(result);
		// Only null is skipped, so unlike the mio text variant, an empty Text is still emitted.
		if (null != key) {
			results.add(new Tuple2<>(key, null));
		}
	}

}
