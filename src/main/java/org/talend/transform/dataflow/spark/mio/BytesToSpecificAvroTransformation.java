/*
 * Runs one record through the map runtime and emits SpecificRecordBase objects instead of generic
 * ones, tagged with their output connection id. Each output connection has its own Avro schema,
 * supplied as a JSON string and parsed into a Schema only when first needed. The parsed schema
 * decodes that element's result. Only the strings are serialized; parsed schemas live in a
 * transient cache that getSchema recreates after deserialization.
 */
package org.talend.transform.dataflow.spark.mio;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.hadoop.io.Text;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;

import scala.Tuple2;

/**
 * Transforms byte array into {@link SpecificRecordBase}
 */
public class BytesToSpecificAvroTransformation extends AbstractMioTransformation<SpecificRecordBase> {

	private static final long serialVersionUID = 1L;

	/**
	 * Cache of parsed schemas by connection id. It is null after deserialization, so access it
	 * only through getSchema.
	 */
	private transient Map<String, Schema> _connectionId2AvroSchema;

	/**
	 * Keys must match the values of _outMapElemToPath, because those values are the lookup ids
	 * passed to getSchema.
	 */
	private Map<String, String> _connectionId2AvroSchemaString;

	public BytesToSpecificAvroTransformation(RuntimeEngineConfig runtimeEngineConfig, String componentId,
			String mapPath, Map<String, String> outMapElemToPath, Map<String, String> connectionId2AvroSchema) {
		super(runtimeEngineConfig, componentId, mapPath, outMapElemToPath);
		_connectionId2AvroSchemaString = connectionId2AvroSchema;
	}

	@Override
	public void transformRecord(Collection<Tuple2<SpecificRecordBase, Text>> results, Source source) throws Exception {
		// Initialize results
		Map<String, Result> mapElemToResult = new HashMap<>();
		for (String elem : _outMapElemToPath.keySet()) {
			mapElemToResult.put(elem, initAvroResult());
		}

		// Run the transformation
		getMapTransformRuntime().run(source, mapElemToResult);

		// Collect results
		for (Map.Entry<String, Result> entryElemToResult : mapElemToResult.entrySet()) {
			String element = entryElemToResult.getKey();
			Result result = entryElemToResult.getValue();
			// The mapped value does double duty: it is the schema lookup key and the Text tag
			// emitted with each record.
			String outputConnectionId = _outMapElemToPath.get(element);
			Schema schema = getSchema(outputConnectionId);
			Collection<SpecificRecordBase> keys = retrieveSpecificAvroResultKeys(result, schema);
			if (null != keys) {
				for (SpecificRecordBase key : keys) {
					results.add(new Tuple2<>(key, new Text(outputConnectionId)));
				}
			}
		}
	}

	/**
	 * Synchronized because the cache is a plain HashMap that may be filled from several threads
	 * sharing this instance. For example, the first call for "out1" parses its string and stores
	 * it, and later calls return the stored Schema without parsing again.
	 */
	private synchronized Schema getSchema(String outputConnectionId) {
		if (null == _connectionId2AvroSchema) {
			_connectionId2AvroSchema = new HashMap<>();
		}
		Schema schema = _connectionId2AvroSchema.get(outputConnectionId);
		if (schema == null) {
			String schemaStr = _connectionId2AvroSchemaString.get(outputConnectionId);
			schema = new Schema.Parser().parse(schemaStr);
			_connectionId2AvroSchema.put(outputConnectionId, schema);
		}
		return schema;
	}

}
