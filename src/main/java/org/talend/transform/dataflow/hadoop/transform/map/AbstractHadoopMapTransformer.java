package org.talend.transform.dataflow.hadoop.transform.map;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.transform.Source;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.io.Text;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.dataflow.hadoop.transform.AbstractHadoopDataTransformer;
import org.talend.transform.dataflow.runtime.MapTransformRuntime;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;

import scala.Tuple2;

public abstract class AbstractHadoopMapTransformer<K,V> extends AbstractHadoopDataTransformer<K,Text>{

	private static final long serialVersionUID = 1L;
	/**
	 * the executor wrapper
	 */
	private transient MapTransformRuntime _mapTransformRuntime;



	/**
	 * the rowID to details mapping for the input side of the mapper
	 */
	protected Map<String,RowDetails> _inputRowIdToDetails;
	
	/**
	 * the rowID to details mapping for the output side of the mapper
	 */
	protected Map<String,RowDetails> _outputRowIdToDetails;

	public AbstractHadoopMapTransformer(
			RuntimeExecConfiguration runtimeEngineConfig,
			String componentId,
			String version,
			String mapPath,
			Map<String,RowDetails> outputRowIdToDetails) {
		super(runtimeEngineConfig,componentId,version,mapPath);

		this._outputRowIdToDetails = outputRowIdToDetails;
	}

	public AbstractHadoopMapTransformer(
			RuntimeExecConfiguration runtimeEngineConfig,
			String componentId,
			String version,
			String mapPath,
			Map<String,RowDetails> outputRowIdToDetails,
			Map<String,RowDetails> inputRowIdToDetails) {
		this(runtimeEngineConfig,componentId,version,mapPath,outputRowIdToDetails);

		this._inputRowIdToDetails = inputRowIdToDetails;
	}
	
	/**
	 * get a run time instance to transform
	 * @return
	 * @throws Exception
	 */
	public MapTransformRuntime getMapTransformRuntime() throws Exception{
		// Built and set up once per instance; later calls reuse the same executor.
		if (_mapTransformRuntime == null){
			MapTransformRuntime mapTransformRuntime = new MapTransformRuntime(
					getRuntimeEngineConfig(),
					getComponentId(),
					getVersion(),
					getPath());

			// The field is set only after a set-up that succeeded, so a failed one is tried again.
			mapTransformRuntime.setUpExecutor();
			_mapTransformRuntime = mapTransformRuntime;
		}

		return _mapTransformRuntime;
	}

	/**
	 * Linear scan of the output rows; the first row whose element path matches wins, and null
	 * means no row has that path.
	 */
	protected Entry<String,RowDetails> findDetailsForElementPath(String elementPath){
		for (Entry<String,RowDetails> outputIdToRowDetail:_outputRowIdToDetails.entrySet()){

			if(elementPath.equals(outputIdToRowDetail.getValue()._elementPath)){
				return outputIdToRowDetail;
			}
		}
		return null;
	}

	/**
	 * returns the entry at the given position in iteration order, or null
	 */
	protected static Entry<String,RowDetails> getRowDetailsAt(Map<String,RowDetails> rowIdToDetails,int index){
		// With an empty map, or an index past the end, this returns null; which entry sits at an
		// index depends on the map's iteration order.
		int count = 0;
		for (Entry<String,RowDetails> outputIdToRowDetail:rowIdToDetails.entrySet()){
			if(count == index){
				return outputIdToRowDetail;
			}
			count++;
		}
		return null;
	}
	
	@Override
	protected boolean isPayloadSource(GenericRecord tRec) {

		// A single input row decides alone, without checking the schema. With several, the
		// record's schema text must equal a row's schema string; no match, or no input rows,
		// counts as payload.
		if (_inputRowIdToDetails.size()==1){
			return _inputRowIdToDetails.entrySet().iterator().next().getValue()._payloadType;
		}else if(_inputRowIdToDetails.size()>1){
			// loop over input rows
			for(RowDetails inputRow : _inputRowIdToDetails.values()){
				// check the type of the schema
				if(tRec.getSchema() != null && tRec.getSchema().toString().equals(inputRow._schemaString)){
					return inputRow._payloadType;
				}
			}
		}

		return true;
	}

	@Override
	public Collection<Tuple2<K, Text>> transformRecord(Collection<Tuple2<K, Text>> results, Source source) throws Exception {

		// multi results are handled in multi mode for all the output data sets
		return (!getRuntimeEngineConfig().isRequiresMultipleResults() && _outputRowIdToDetails.size()<=1 )
				? transformRecordToSingleOutput(results, source)
				: transformRecordToMultipleOutput(results, source);
	}

	protected abstract Collection<Tuple2<K, Text>> transformRecordToSingleOutput(Collection<Tuple2<K, Text>> results, Source source)throws Exception;

	protected abstract Collection<Tuple2<K, Text>> transformRecordToMultipleOutput(Collection<Tuple2<K, Text>> results, Source source)throws Exception;


}
