/*
 * Turns one source record into Avro GenericRecord tuples through the map runtime. Before the run,
 * an empty Avro Result is created for each configured output element and handed to the runtime in
 * one map, and the runtime fills them. Afterwards every record retrieved from each Result is
 * paired with that element's tag from _outMapElemToPath.
 */
package org.talend.transform.dataflow.spark.mio;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.io.Text;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;

import scala.Tuple2;

public class BytesToAvroTransformation extends AbstractMioTransformation<AvroKey<GenericRecord>> {

	private static final long serialVersionUID = 1L;

	public BytesToAvroTransformation(RuntimeEngineConfig runtimeEngineConfig, String componentId, String mapPath,
			Map<String, String> outMapElemToPath) {
		super(runtimeEngineConfig, componentId, mapPath, outMapElemToPath);
	}

	@Override
	public void transformRecord(Collection<Tuple2<AvroKey<GenericRecord>, Text>> results, Source source) throws Exception {
		// Initialize results
		Map<String, Result> mapElemToResult = new HashMap<>();
		// Only the elements listed here get a Result, so an empty _outMapElemToPath runs the map
		// but collects nothing.
		for (String elem : _outMapElemToPath.keySet()) {
			mapElemToResult.put(elem, initAvroResult());
		}

		// Run the transformation
		getMapTransformRuntime().run(source, mapElemToResult);

		// Collect results
		for (Map.Entry<String, Result> entryElemToResult : mapElemToResult.entrySet()) {
			// One Text instance is built per element and shared by all tuples of that element.
			Text path = new Text(_outMapElemToPath.get(entryElemToResult.getKey()));
			// A null collection means the element produced nothing, and it is skipped without
			// adding tuples.
			Collection<AvroKey<GenericRecord>> keys = retrieveAvroResultKeys(entryElemToResult.getValue(), true);
			if (null != keys) {
				for (AvroKey<GenericRecord> key : keys) {
					results.add(new Tuple2<>(key, path));
				}
			}
		}
	}

}
