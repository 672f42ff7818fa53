/*
 * Runs the map transform on one input source and turns its output into tuples that pair each
 * produced value with a Text built from the output row's filter key. The base class sends a record
 * to the single-output path when at most one output row is configured and the engine does not ask
 * for multiple results, and to the multiple-output path otherwise. Rows with a schema string
 * collect Avro keys from their Result. Other rows collect text, in binary mode when the row's
 * binary flag is set. Tuples are appended to the caller's collection, which is also returned.
 */
package org.talend.transform.dataflow.hadoop.transform.map;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;

import scala.Tuple2;

/**
 * The type parameter named Text shadows that simple name, so Hadoop's Text is written fully
 * qualified throughout this class.
 */
public class HadoopGenericTextOutputTransformer<K,Text> extends AbstractHadoopMapTransformer<K,org.apache.hadoop.io.Text>{

	private static final long serialVersionUID = 1L;

	public HadoopGenericTextOutputTransformer(
			RuntimeExecConfiguration runtimeEngineConfig,
			String componentId,
			String version,
			String mapPath,
			Map<String,RowDetails> outputRowIdToDetails) {
		super(
				runtimeEngineConfig,
				componentId,
				version,
				mapPath,
				outputRowIdToDetails);
	}

	public HadoopGenericTextOutputTransformer(
			RuntimeExecConfiguration runtimeEngineConfig,
			String componentId,
			String version,
			String mapPath,
			Map<String,RowDetails> outputRowIdToDetails,
			Map<String,RowDetails> inputRowIdToDetails) {
		super(
				runtimeEngineConfig,
				componentId, 
				version,
				mapPath,
				outputRowIdToDetails,
				inputRowIdToDetails);
	}

	/**
	 * get the avro results
	 * @param results
	 * @param result
	 * @param path
	 * @return
	 */
	private Collection<Tuple2<K, org.apache.hadoop.io.Text>>  getAvroResults(
			Collection<Tuple2<K, org.apache.hadoop.io.Text>> results,
			Result result,
			String path){
		// Each key returned from the Result becomes its own tuple, and all of them share the same
		// filter-key text; a null collection adds nothing.
		Collection<AvroKey<GenericRecord>> keys = retrieveAvroResultKeys(result, true);
		if(null != keys){
			for(AvroKey<GenericRecord> key : keys){
				results.add(new Tuple2<K, org.apache.hadoop.io.Text>(
						(K)key,
						createText(path)));
			}			
		}		
		return  results;
	}
	
	private boolean isAvroOutput(String rowId)
	{
		RowDetails rowDetails = _outputRowIdToDetails.get(rowId);
		
		// A row counts as Avro output only when its details carry a schema string; the rowId must
		// be a key of the output map.
		return rowDetails._schemaString != null;
	}

	private Result initResult(Entry<String,RowDetails> outputRowDetails){
		boolean isOutAvro = outputRowDetails == null ? false: isAvroOutput(outputRowDetails.getKey());
		
		// With no row details, a non-binary text Result is used.
		return isOutAvro ? initAvroResult() : initTextResult(outputRowDetails == null ? false:outputRowDetails.getValue()._isBinaryType);
	}
	
	@Override
	protected Collection<Tuple2<K, org.apache.hadoop.io.Text>> transformRecordToSingleOutput(Collection<Tuple2<K, org.apache.hadoop.io.Text>> results,
			Source source) throws Exception {

		// Index 0 is the first entry in the output map's iteration order, which is the only entry
		// when the routing chose this path.
		Entry<String,RowDetails> onlyMapElem = getRowDetailsAt(_outputRowIdToDetails,0);
		boolean isOutAvro = onlyMapElem == null ? false: isAvroOutput(onlyMapElem.getKey());
	
		Result result = initResult(onlyMapElem);
			
		// apply map transform
		getMapTransformRuntime().run(source, result);

		return isOutAvro ? getAvroResults(results,result,onlyMapElem.getValue()._filterKey):getTextResults(results,result,onlyMapElem.getValue()._filterKey);
	}
	
	@Override
	protected Collection<Tuple2<K, org.apache.hadoop.io.Text>> transformRecordToMultipleOutput(
			Collection<Tuple2<K, org.apache.hadoop.io.Text>> results, Source source) throws Exception {

		// In this case we will use a list of stream results to hold intermediate (then convert to final) results 
		Map<String,Result> mapElemToResults = new HashMap<String, Result>();

		// look at every out put in the output rows and set a different element id for each
		for(Entry<String,RowDetails> rowDetails:_outputRowIdToDetails.entrySet()){
			// Results are keyed by element path, so rows sharing a path end up with a single
			// Result, the last one put.
			String mapElem = rowDetails.getValue()._elementPath;
			// create results per map element
			mapElemToResults.put(mapElem,initResult(rowDetails));
		}

		// apply map transform
		 getMapTransformRuntime().run(source, mapElemToResults);

		// set the result if any to appropriate filter
		for(Entry<String,Result> mapElemToResult:mapElemToResults.entrySet()){
			String mapElem = mapElemToResult.getKey();
			Result result = mapElemToResult.getValue();
			// The row is found again by element path, taking the first output entry whose path
			// matches, and its filter key labels every tuple taken from this Result.
			Entry<String, RowDetails> rowDetails = findDetailsForElementPath(mapElem);
			String path = rowDetails.getValue()._filterKey;
			if(isAvroOutput(rowDetails.getKey())){				
				getAvroResults(results,result,path );
			}else{
				getTextResults(results,result,path );				
			}			
		}
		return results;
	}


}
