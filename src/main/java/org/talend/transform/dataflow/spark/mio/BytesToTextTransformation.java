/*
 * Runs one record through the map runtime and emits at most one text result per configured output
 * element. Each element first gets an empty text Result, and the runtime fills them all in a
 * single run. The text of each filled Result is then paired with the element's tag from
 * _outMapElemToPath.
 */
package org.talend.transform.dataflow.spark.mio;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.hadoop.io.Text;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;

import scala.Tuple2;

public class BytesToTextTransformation extends AbstractMioTransformation<Text> {

	private static final long serialVersionUID = 1L;

	public BytesToTextTransformation(RuntimeEngineConfig runtimeEngineConfig, String componentId, String mapPath,
			Map<String, String> outMapElemToPath) {
		super(runtimeEngineConfig, componentId, mapPath, outMapElemToPath);
	}

	@Override
	public void transformRecord(Collection<Tuple2<Text, Text>> results, Source source) throws Exception {
		// Initialize results
		Map<String, Result> mapElemToResult = new HashMap<>();
		for (String elem : _outMapElemToPath.keySet()) {
			// Every configured element needs a Result before run, since the runtime writes into
			// this map.
			mapElemToResult.put(elem, initTextResult());
		}

		// Run the transformation
		getMapTransformRuntime().run(source, mapElemToResult);

		// Collect results
		for (Map.Entry<String, Result> entryElemToResult : mapElemToResult.entrySet()) {
			Text path = new Text(_outMapElemToPath.get(entryElemToResult.getKey()));
			Text key = retrieveTextResultKey(entryElemToResult.getValue());
			// Null and zero-length text are both dropped, so an element that wrote nothing yields
			// no tuple rather than an empty line.
			if (null != key && key.getLength() > 0) {
				results.add(new Tuple2<>(key, path));
			}
		}

	}

}
