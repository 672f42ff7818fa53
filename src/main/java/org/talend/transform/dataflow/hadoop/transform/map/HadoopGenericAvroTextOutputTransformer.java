/*
 * Runs a map transformation on one input Source and emits each produced Avro record paired with
 * the output path it belongs to. transformRecord chooses between two runs. A single-result run is
 * used when the runtime config does not require multiple results and exactly one output element is
 * mapped. Otherwise a multi-result run gives each mapped element its own Avro result. Both runs
 * append to the caller's results collection and return that same collection, so callers can
 * accumulate tuples across records.
 */
package org.talend.transform.dataflow.hadoop.transform.map;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.io.Text;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;

import scala.Tuple2;

public class HadoopGenericAvroTextOutputTransformer extends AbstractHadoopMapTransformer<AvroKey<GenericRecord>, Text>
{

	private static final long serialVersionUID = 1L;

	public HadoopGenericAvroTextOutputTransformer(RuntimeExecConfiguration runtimeEngineConfig, String componentId, String mapPath, Map<String, String> outMapElemToPath)
	{
		super(runtimeEngineConfig, componentId, mapPath, outMapElemToPath);
	}

	@Override
	public Collection<Tuple2<AvroKey<GenericRecord>, Text>> transformRecord(Collection<Tuple2<AvroKey<GenericRecord>, Text>> results, Source source) throws Exception
	{
		// The single-output route is only taken with exactly one mapped element, so the hasNext
		// check then always passes; any other case falls through to the multi-output run.
		if (!getRuntimeEngineConfig().isRequiresMultipleResults() && _outMapElemToPath.size() == 1) {
			// Use the single transformer
			Iterator iterator = _outMapElemToPath.values().iterator();
			if (iterator.hasNext()) {
				String path = (String) iterator.next();
				return transformRecordToSingleOutput(path, results, source);
			}
		}
		return transformRecordToMultipleOutput(results, source);
	}

	private Collection<Tuple2<AvroKey<GenericRecord>, Text>> transformRecordToSingleOutput(String path, Collection<Tuple2<AvroKey<GenericRecord>, Text>> results, Source source) throws Exception
	{
		Result result = initAvroResult();
		getMapTransformRuntime().run(source, result);
		Collection<AvroKey<GenericRecord>> keys = retrieveAvroResultKeys(result, true);
		if (null != keys) {
			for (AvroKey<GenericRecord> key : keys) {
				results.add(new Tuple2<>(key, new Text(path)));
			}
		}
		return results;
	}

	protected Collection<Tuple2<AvroKey<GenericRecord>, Text>> transformRecordToMultipleOutput(Collection<Tuple2<AvroKey<GenericRecord>, Text>> results, Source source) throws Exception
	{
		Map<String, Result> mapElemToResult = new HashMap<String, Result>();
		for (String elem : _outMapElemToPath.keySet()) {
			mapElemToResult.put(elem, initAvroResult());
		}
		// One run fills every element's result at once, and the path for each tuple is looked up
		// from the element name afterwards.
		getMapTransformRuntime().run(source, mapElemToResult);
		for (Map.Entry<String, Result> entryElemToResult : mapElemToResult.entrySet()) {
			Text path = new Text(_outMapElemToPath.get(entryElemToResult.getKey()));
			Collection<AvroKey<GenericRecord>> keys = retrieveAvroResultKeys(entryElemToResult.getValue(), true);
			if (null != keys) {
				for (AvroKey<GenericRecord> key : keys) {
					results.add(new Tuple2<>(key, path));
				}
			}
		}
		return results;
	}

}
