/*
 * Runs the map transform and converts its output into tuples keyed by Avro specific records, with
 * a Text made from the output row's filter key as the value. Each output row's parsed schema
 * decides how its output is captured. A row with no schema gives plain text. A payload row whose
 * first field is string or bytes gets a RunResult stream whose content fills that field. Any other
 * schema row yields specific records read from an Avro Result. When the engine requires multiple
 * sources, the source is passed under the first input row's element path.
 */
package org.talend.transform.dataflow.hadoop.transform.map;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.specific.SpecificRecordBase;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.dataflow.avro.AvroSparkUtils;
import org.talend.transform.dataflow.common.StudioPayloadColumns;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;

import scala.Tuple2;

public class HadoopSpecificTextOutputTransformer<K, Text>
		extends
			AbstractHadoopMapTransformer<K, org.apache.hadoop.io.Text> {

	private static final long serialVersionUID = 1L;

	/**
	 * Lazily built cache of parsed schemas by output row id, filled only by getSchema.
	 */
	private Map<String, Schema> _outputIdToAvroSchema;

	public HadoopSpecificTextOutputTransformer(
			RuntimeExecConfiguration runtimeEngineConfig, String componentId,
			String version, String mapPath, Map<String, RowDetails> outputRowIdToDetails) {
		// This form leaves the input row map empty, and with no input rows the base class treats
		// every record as a payload source.
		this(runtimeEngineConfig, componentId, version, mapPath, new HashMap<String, RowDetails>(),
				outputRowIdToDetails);
	}

	/**
	 * The argument order here is input rows then output rows, the reverse of the base class
	 * constructor it calls.
	 */
	public HadoopSpecificTextOutputTransformer(
			RuntimeExecConfiguration runtimeEngineConfig, String componentId,
			String version, String mapPath, Map<String, RowDetails> inputRowIdToDetails,
			Map<String, RowDetails> outputRowIdToDetails) {

		super(runtimeEngineConfig, componentId, version, mapPath, outputRowIdToDetails, inputRowIdToDetails);
	}

	/**
	 * text results when the row has no schema, specific avro results otherwise
	 */
	private Collection<Tuple2<K, org.apache.hadoop.io.Text>> getObjectResults(
			Collection<Tuple2<K, org.apache.hadoop.io.Text>> results, Result result, String rowId) {

		Schema schema = getSchema(rowId);
		if (schema == null) {
			return getTextResults(results, result, _outputRowIdToDetails.get(rowId)._filterKey);
		} else {
			// Records are read from the Result using the row's parsed schema, and each becomes its
			// own tuple.
			Collection<SpecificRecordBase> keys = retrieveSpecificAvroResultKeys(result, schema);
			return createResults(results, keys, rowId);
		}
	}

	private Collection<Tuple2<K, org.apache.hadoop.io.Text>> getPayloadResults(
			Collection<Tuple2<K, org.apache.hadoop.io.Text>> results, RunResult result, String rowId) {
		Schema schema = getSchema(rowId);
		// The first schema field receives the whole payload; initResult checked the same cached
		// field before creating the RunResult, so the type is not null here.
		StudioPayloadColumns.PayloadTypes payloadType = getPayloadType(schema.getFields().get(0));
		Object payloadValue = payloadType.buildAvroData(result.getDatum());	
		Collection<SpecificRecordBase> keys = new ArrayList<SpecificRecordBase>();
		GenericData.Record rec = new GenericRecordBuilder(schema).set(schema.getFields().get(0),payloadValue).build();
		// One record is built per run, so a payload row yields exactly one tuple.
		keys.add(AvroSparkUtils.genToSpecDeepCopy(schema,rec));
		
		return createResults(results,keys,rowId);
	}
	
	private Collection<Tuple2<K, org.apache.hadoop.io.Text>>  createResults(
			Collection<Tuple2<K, org.apache.hadoop.io.Text>> results,
			Collection<SpecificRecordBase> keys,
			String rowId){

		for (SpecificRecordBase key : keys) {
			results.add(new Tuple2<K, org.apache.hadoop.io.Text>((K) key,
					createText(_outputRowIdToDetails.get(rowId)._filterKey)));
		}

		return results;
	}
	
	/**
	 * parsed avro schema of the output row, cached; null when the row has none
	 */
	private synchronized Schema getSchema(String rowId) {
		// The cache is created on first use, and the method is synchronized so concurrent callers
		// share one cache.
		if (null == _outputIdToAvroSchema) {
			_outputIdToAvroSchema = new HashMap<String, Schema>();
		}
		// get the schema
		Schema schema = _outputIdToAvroSchema.get(rowId);
		if (schema == null) {
			// have to parse it
			// get the schema string for the rowId
			String schemaStr = _outputRowIdToDetails.get(rowId)._schemaString;
			// A row without a schema string returns null and nothing is cached, so that lookup
			// repeats on every call.
			if (schemaStr == null) {
				return null;
			}
			schema = new Schema.Parser().parse(schemaStr);
			_outputIdToAvroSchema.put(rowId, schema);
		}

		return schema;
	}

	/**
	 * Only string and bytes fields can carry a payload; any other type gives null, which makes
	 * initResult fall back to an Avro Result.
	 */
	private StudioPayloadColumns.PayloadTypes getPayloadType(Schema.Field field) {
		Schema.Type type = AvroSchemaUtils.getType(field);
		if (type.equals(Schema.Type.STRING)) {
			return StudioPayloadColumns.PayloadTypes.PAYLOAD;
		} else if (type.equals(Schema.Type.BYTES)) {
			return StudioPayloadColumns.PayloadTypes.PAYLOAD_BYTE;
		}
		return null;
	}

	/**
	 * Chooses how the run's output for a row is captured: a text Result when there is no schema, a
	 * RunResult for a payload row whose first field is string or bytes, and an Avro Result
	 * otherwise. For example, a payload row with a string first field gets a RunResult backed by a
	 * StringWriter.
	 */
	private Object initResult(String rowId) {
		RowDetails rowDetails = _outputRowIdToDetails.get(rowId);
		Schema schema = getSchema(rowId);
		if (schema == null) {
			return initTextResult(rowDetails._isBinaryType);
		} else {
			if (rowDetails._payloadType) {
				StudioPayloadColumns.PayloadTypes payloadType = getPayloadType(schema.getFields().get(0));
				if (payloadType != null) {
					return new RunResult(payloadType);
				}
			}
			return initAvroResult();
		}
	}

	@Override
	protected Collection<Tuple2<K, org.apache.hadoop.io.Text>> transformRecordToSingleOutput(
			Collection<Tuple2<K, org.apache.hadoop.io.Text>> results, Source source) throws Exception {

		// Takes the first output row whatever its row type, whereas the multiple-output path keeps
		// only MAIN rows.
		Entry<String, RowDetails> onlyMapElem = getRowDetailsAt(_outputRowIdToDetails, 0);
		String rowId = onlyMapElem.getKey();
		Object result = initResult(rowId);
		RunResult payloadResult = null;
		// A RunResult is not a Result, so the run receives its inner stream result, and the
		// wrapper is kept to read the datum afterwards.
		if (result instanceof HadoopSpecificTextOutputTransformer.RunResult) {
			payloadResult = (RunResult) result;
		}

		if (getRuntimeEngineConfig().requiresMultipleSources()) {
			final String recordPath = getRowDetailsAt(_inputRowIdToDetails, 0).getValue()._elementPath;
			// The map holds a single entry, the incoming source under the first input row's
			// element path, put by an anonymous HashMap subclass's initializer.
			Map<String, Source> inputMapElemToSources = new HashMap<String, Source>() {
				{
					put(recordPath, source);
				}
			};

			getMapTransformRuntime().run(inputMapElemToSources, payloadResult == null ? (Result) result : payloadResult.result);

		} else {
			getMapTransformRuntime().run(source, payloadResult == null ? (Result) result : payloadResult.result);
		}

		// The read-back must match what initResult created: payload rows read the stream content,
		// and other rows read text or specific records.
		return payloadResult == null ? getObjectResults(results, (Result) result, rowId) : getPayloadResults(results,
				payloadResult, rowId);
	}

	/**
	 * transform a record to multiple outputs
	 */
	@Override
	protected Collection<Tuple2<K, org.apache.hadoop.io.Text>> transformRecordToMultipleOutput(
			Collection<Tuple2<K, org.apache.hadoop.io.Text>> results, Source source) throws Exception {

		// In this case we will use a list of stream results to hold
		// intermediate (then convert to final) results
		Map<String, Result> outputMapElemToResults = new HashMap<String, Result>();
		// payload results keyed by map element path
		Map<String, RunResult> payloadResults = new HashMap<String, RunResult>();

		// Both maps are keyed by element path; a path appears in payloadResults only when its row
		// uses a RunResult, and outputMapElemToResults then holds that RunResult's stream.
		createMapElemResults(outputMapElemToResults, payloadResults);

		if(getRuntimeEngineConfig().requiresMultipleSources()){
			final String recordPath = getRowDetailsAt(_inputRowIdToDetails, 0).getValue()._elementPath;
			Map<String, Source> inputMapElemToSources = new HashMap<String, Source>() {
				{
					put(recordPath, source);
				}
			};

			getMapTransformRuntime().run( inputMapElemToSources,outputMapElemToResults);

		}else{
			getMapTransformRuntime().run(source, outputMapElemToResults);
		}

		// set the result if any to appropriate filter
		getResults(results, outputMapElemToResults, payloadResults);

		return results;
	}

	private void createMapElemResults(Map<String, Result> outputMapElemToResults,
			Map<String, RunResult> payloadResults) {
		// look at every out put in the output rows and set a different element
		// id for each
		for (Entry<String, RowDetails> rowIdToDetails : _outputRowIdToDetails.entrySet()) {

			String rowId = rowIdToDetails.getKey();
			RowDetails rowDetails = rowIdToDetails.getValue();
			// Rows of any type other than MAIN get no Result, so they produce no tuples on this
			// path.
			if (!RowDetails.RowType.MAIN.equals(rowDetails._type)) {
				continue;
			}

			String mapElemPath = rowDetails._elementPath;

			// create results per map element
			Object result = initResult(rowId);

			// check if we have a payload result
			if (result instanceof HadoopSpecificTextOutputTransformer.RunResult) {
				payloadResults.put(mapElemPath, (RunResult) result);
				outputMapElemToResults.put(mapElemPath, ((RunResult) result).result);
			} else {
				// there is no payload for this
				outputMapElemToResults.put(mapElemPath, (Result) result);
			}
		}
	}

	private void getResults(Collection<Tuple2<K, org.apache.hadoop.io.Text>> results,
			Map<String, Result> outputMapElemToResults, Map<String, RunResult> payloadResults) {
		// set the result if any to appropriate filter
		for (Entry<String, Result> mapElemToResult : outputMapElemToResults.entrySet()) {
			String mapElemPath = mapElemToResult.getKey();
			// The row id is recovered by taking the first output row with this element path.
			String rowId = findDetailsForElementPath(mapElemPath).getKey();

			RunResult payloadResult = payloadResults.get(mapElemPath);
			if (payloadResult == null) {
				getObjectResults(results, mapElemToResult.getValue(), rowId);
			} else {
				getPayloadResults(results, payloadResult,rowId);
			}
		}
	}

	/**
	 * stream result for a payload row, string or bytes depending on the payload type
	 * */
	private class RunResult {
		private final StreamResult result;

		/**
		 * The stream type fixes what getDatum returns: a String for string payloads and a byte
		 * array for byte payloads. Any other payload type is rejected with its string form as the
		 * message.
		 */
		public RunResult(StudioPayloadColumns.PayloadTypes outputPayload) {
			// prepare a result
			if (outputPayload.isString()) {

				result = new StreamResult(new StringWriter());

			} else if (outputPayload.isBytes()) {

				result = new StreamResult(new java.io.ByteArrayOutputStream());

			} else {
				throw new IllegalArgumentException(outputPayload.toString());
			}
		}

		public Object getDatum() {

			// Reads back what the run wrote, either the StringWriter's text or the byte stream's
			// bytes, and returns null when the stream result holds neither.
			if (result.getWriter() != null && result.getWriter() instanceof StringWriter) {
				return ((StringWriter) result.getWriter()).toString();
			} else if (result.getOutputStream() != null
					&& result.getOutputStream() instanceof java.io.ByteArrayOutputStream) {
				return ((java.io.ByteArrayOutputStream) result.getOutputStream()).toByteArray();
			} else {
				return null;
			}

		}
	}

}
