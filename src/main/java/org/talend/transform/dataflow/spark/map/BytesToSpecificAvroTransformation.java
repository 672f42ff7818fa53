/*
 * Maps one input source to zero or more specific Avro records, each paired with a null value. The
 * runtime writes into an Avro result, which is decoded against a schema supplied as a JSON string
 * and parsed lazily.
 */
package org.talend.transform.dataflow.spark.map;

import java.util.Collection;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.hadoop.io.NullWritable;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;

import scala.Tuple2;

/**
 * Function which:
 * <ul>
 * <li>input: bytes</li>
 * <ul>
 * <li>the bytes can be anything: text, avro...</li>
 * </ul>
 * <li>output:</li>
 * <ul>
 * <li>key: avro</li>
 * <li>value: null</li>
 * </ul>
 * </ul>
 *
 */

public class BytesToSpecificAvroTransformation extends AbstractMapTransformation<SpecificRecordBase> {

    /**
     * The schema text is kept as a String field so it is serialized with the function, while the
     * parsed Schema is transient.
     */
    private String _schemaString;

    private transient Schema _schema;

    private static final long serialVersionUID = 1L;

    public BytesToSpecificAvroTransformation(RuntimeEngineConfig runtimeEngineConfig, String componentId, String mapPath,
            String schema) {
        super(runtimeEngineConfig, componentId, mapPath);
        this._schemaString = schema;
    }

    @Override
    protected void transformRecord(Collection<Tuple2<SpecificRecordBase, NullWritable>> results, Source source) throws Exception {
        Result result = initAvroResult();
        getMapTransformRuntime().run(source, result);
        // After deserialization _schema is null, so it is parsed once per instance on the first
        // record. A parse failure leaves it null, and the next record tries again.
        if (null == _schema) {
            _schema = new Schema.Parser().parse(_schemaString);
        }
        Collection<SpecificRecordBase> keys = retrieveSpecificAvroResultKeys(result, _schema);
        // A null collection adds nothing for this source.
        if (null != keys) {
            for (SpecificRecordBase key : keys) {
                results.add(new Tuple2<SpecificRecordBase, NullWritable>(key, null));
            }
        }
    }

}
