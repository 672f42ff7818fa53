/*
 * Runs a map transformation on one input Source and turns its output into specific Avro records,
 * each paired with the output connection id it is written to. The values of _outMapElemToPath
 * serve as connection ids, and getSchema resolves each one to a parsed Avro schema that drives
 * record conversion. A single-output run may instead capture the raw map output as a string or
 * byte payload and wrap it in a one-field record. Multi-output runs always go through Avro
 * results. Results are appended to and returned in the caller's collection.
 */
package org.talend.transform.dataflow.hadoop.transform.map;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.hadoop.io.Text;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.dataflow.avro.AvroSparkUtils;
import org.talend.transform.dataflow.common.StudioPayloadColumns;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;
import org.talend.transform.io.ObjectResult;

import scala.Tuple2;

public class HadoopSpecificAvroTextOutputTransformer extends AbstractHadoopMapTransformer<SpecificRecordBase, Text>
{

	private static final long serialVersionUID = 1L;
	/**
	 * Parsed schema cache keyed by connection id. It is transient, so getSchema rebuilds it lazily
	 * after deserialization from the serializable string map below.
	 */
	private transient Map<String, org.apache.avro.Schema> _connectionId2AvroSchema;
	private Map<String, String> _connectionId2AvroSchemaString;

	public HadoopSpecificAvroTextOutputTransformer(RuntimeExecConfiguration runtimeEngineConfig, String componentId, String mapPath, Map<String, String> outMapElemToPath,
			Map<String, String> connectionId2AvroSchema)
	{
		super(runtimeEngineConfig, componentId, mapPath, outMapElemToPath);
		this._connectionId2AvroSchemaString = connectionId2AvroSchema;
	}

	/**
	 * Synchronized so concurrent callers share one cache and never see a half-built map; each
	 * schema string is parsed at most once per cache.
	 */
	private synchronized org.apache.avro.Schema getSchema(String outputConnectionId)
	{
		if (null == _connectionId2AvroSchema) {
			_connectionId2AvroSchema = new HashMap<String, org.apache.avro.Schema>();
		}
		org.apache.avro.Schema schema = _connectionId2AvroSchema.get(outputConnectionId);
		if (schema == null) {
			String schemaStr = _connectionId2AvroSchemaString.get(outputConnectionId);
			schema = new org.apache.avro.Schema.Parser().parse(schemaStr);
			_connectionId2AvroSchema.put(outputConnectionId, schema);
		}
		return schema;
	}

	@Override
	public Collection<Tuple2<SpecificRecordBase, Text>> transformRecord(Collection<Tuple2<SpecificRecordBase, Text>> results, Source source) throws Exception
	{
		// Only a single mapped element with no multiple-results requirement takes the
		// single-output route, and its argument is that element's connection id.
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

	protected Collection<Tuple2<SpecificRecordBase, Text>> transformRecordToSingleOutput(String outputConnectionId, Collection<Tuple2<SpecificRecordBase, Text>> results, Source source)
			throws Exception
	{
		// Payload mode is attempted only when it is not disabled and the schema has exactly one
		// field whose type is string or bytes. For example, a schema with one string field sends
		// the whole map output text into that field, while a two-field schema or a one-int-field
		// schema falls back to Avro result parsing.
		if (getRuntimeEngineConfig().isDisableOutputAsPayload()) {
			return transformRecordToSingleAvroOutput(outputConnectionId, results, source);
		}

		// handle output as payload
		org.apache.avro.Schema schema = getSchema(outputConnectionId);
		if (schema.getFields().size() != 1) {
			return transformRecordToSingleAvroOutput(outputConnectionId, results, source);
		}
		org.apache.avro.Schema.Field singleField = schema.getFields().get(0);
		// Payload types
		StudioPayloadColumns.PayloadTypes payloadType = getPayloadType(singleField);
		if (payloadType == null) {
			// Simple Avro type
			return transformRecordToSingleAvroOutput(outputConnectionId, results, source);
		}

		return transformRecordToSingleOutputPayload(outputConnectionId, singleField.name(), payloadType, results, source);
	}

	private StudioPayloadColumns.PayloadTypes getPayloadType(org.apache.avro.Schema.Field field)
	{
		// Any type other than STRING or BYTES yields null, which callers read as a plain Avro
		// field rather than a payload.
		org.apache.avro.Schema.Type type = AvroSchemaUtils.getType(field);
		if (type.equals(org.apache.avro.Schema.Type.STRING)) {
			return StudioPayloadColumns.PayloadTypes.PAYLOAD;
		} else if (type.equals(org.apache.avro.Schema.Type.BYTES)) {
			return StudioPayloadColumns.PayloadTypes.PAYLOAD_BYTE;
		} else {
			return null;
		}
	}

	protected Collection<Tuple2<SpecificRecordBase, Text>> transformRecordToSingleAvroOutput(String outputConnectionId, Collection<Tuple2<SpecificRecordBase, Text>> results, Source source)
			throws Exception
	{
		Result result = initAvroResult();
		getMapTransformRuntime().run(source, result);

		org.apache.avro.Schema schema = getSchema(outputConnectionId);
		Collection<SpecificRecordBase> keys = retrieveSpecificAvroResultKeys(result, schema);
		if (null != keys) {

			for (SpecificRecordBase key : keys) {
				results.add(new Tuple2<>(key, new Text(outputConnectionId)));
			}
		}
		return results;
	}

	protected Collection<Tuple2<SpecificRecordBase, Text>> transformRecordToSingleOutputPayload(String outputConnectionId, String fieldName, StudioPayloadColumns.PayloadTypes outputPayload,
			Collection<Tuple2<SpecificRecordBase, Text>> results, Source source) throws Exception
	{
		// The map writes straight into an in-memory writer or byte stream chosen by the payload
		// type, bypassing Avro result parsing.
		RunResult runResult = new RunResult(outputPayload);
		ObjectResult result = runResult.result;
		getMapTransformRuntime().run(source, result);

		org.apache.avro.Schema schema = getSchema(outputConnectionId);
		Collection<SpecificRecordBase> keys = new ArrayList<>();

		// Exactly one record is built per call, even if the map wrote nothing. The captured text
		// or bytes are converted by the payload type, set as the sole field, and deep-copied from
		// a generic to a specific record.
		Object payloadValue = outputPayload.buildAvroData(runResult.getDatum());
		GenericData.Record rec = new GenericRecordBuilder(schema).set(fieldName, payloadValue).build();
		keys.add(AvroSparkUtils.genToSpecDeepCopy(schema, rec));

		for (SpecificRecordBase key : keys) {
			results.add(new Tuple2<>(key, new Text(outputConnectionId)));
		}
		return results;
	}

	/**
	 * Holds the ObjectResult sink for one payload run and reads back what the map wrote into it.
	 */
	private class RunResult
	{

		private final ObjectResult result;

		public RunResult(StudioPayloadColumns.PayloadTypes outputPayload)
		{
			if (outputPayload.isString()) {
				result = new ObjectResult(new StringWriter());
			} else if (outputPayload.isBytes()) {
				result = new ObjectResult(new ByteArrayOutputStream());
			} else {
				// Only string and bytes payload types have a sink; any other type is rejected
				// here.
				throw new IllegalArgumentException(outputPayload.toString());
			}
		}

		public Object getDatum()
		{
			if (result.getObject() instanceof StringWriter) {
				return ((StringWriter) result.getObject()).toString();
			} else {
				// Any non-StringWriter object is the byte stream, since the constructor only
				// creates these two sinks.
				return ((ByteArrayOutputStream) result.getObject()).toByteArray();
			}
		}
	}

	protected Collection<Tuple2<SpecificRecordBase, Text>> transformRecordToMultipleOutput(Collection<Tuple2<SpecificRecordBase, Text>> results, Source source) throws Exception
	{
		Map<String, Result> mapElemToResult = new HashMap<String, Result>();
		for (String elem : _outMapElemToPath.keySet()) {
			mapElemToResult.put(elem, initAvroResult());
		}
		getMapTransformRuntime().run(source, mapElemToResult);
		for (Map.Entry<String, Result> entryElemToResult : mapElemToResult.entrySet()) {
			String element = entryElemToResult.getKey();
			Result result = entryElemToResult.getValue();
			String outputConnectionId = _outMapElemToPath.get(element);
			// Each element's result is decoded with the schema of its own connection, so outputs
			// with different record shapes can come from one run.
			org.apache.avro.Schema schema = getSchema(outputConnectionId);
			Collection<SpecificRecordBase> keys = retrieveSpecificAvroResultKeys(result, schema);
			if (null != keys) {
				for (SpecificRecordBase key : keys) {
					results.add(new Tuple2<>(key, new Text(outputConnectionId)));
				}
			}
		}
		return results;
	}

}
