/*
 * Runs a map transformation on one input Source and emits its text output as Text tuples. With
 * more than one mapped element, each element gets its own text result from a single run and is
 * keyed with its output path. With zero or one element, a single text result is used and the
 * second value of the tuple is null.
 */
package org.talend.transform.dataflow.hadoop.transform.map;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.hadoop.io.Text;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;

import scala.Tuple2;

public class HadoopTextTextOutputTransformer extends AbstractHadoopMapTransformer<Text,Text>
{
	
	private static final long serialVersionUID = 1L;

	public HadoopTextTextOutputTransformer(RuntimeExecConfiguration engineConfig, String componentId, String mapPath, Map<String, String> outMapElemToPath)
	{
		super(engineConfig, componentId, mapPath, outMapElemToPath);
	}

	@Override
    public Collection<Tuple2<Text, Text>> transformRecord(Collection<Tuple2<Text, Text>> results, Source source) throws Exception
    {  
		return _outMapElemToPath.size()>1?transformRecordToMultipleOutput(results, source):transformRecordToSingleOutput(results, source);
    }


	private Collection<Tuple2<Text, Text>> transformRecordToMultipleOutput(Collection<Tuple2<Text, Text>> results, Source source) throws Exception
	{
		Map<String,Result> mapElemToResult = new HashMap<String,Result>();
		for (String elem : _outMapElemToPath.keySet()) {
			mapElemToResult.put(elem, initTextResult());
		}
		getMapTransformRuntime().run(source, mapElemToResult);
		for (Map.Entry<String,Result> entryElemToResult :mapElemToResult.entrySet()) {
			Text path = new Text(_outMapElemToPath.get(entryElemToResult.getKey()));
			Text key = retrieveTextResultKey(entryElemToResult.getValue());
			// Empty or missing output for an element is dropped, so only elements that produced
			// text yield a tuple.
			if (null != key && key.getLength()>0) {
				results.add(new Tuple2<>(key, path));
			}
		}
		return results;
	}


	private Collection<Tuple2<Text, Text>> transformRecordToSingleOutput(Collection<Tuple2<Text, Text>> results, Source source) throws Exception
	{
		Result result = initTextResult();
		getMapTransformRuntime().run(source, result);
		Text key = retrieveTextResultKey(result);
		// Unlike the multi-output route, an empty key is still emitted here; only a null key is
		// skipped.
		if (null != key) {
			results.add(new Tuple2<>(key, null));
		}
		return results;
	}

}
