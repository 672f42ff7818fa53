/*
 * Base for transformers that pass one input record through a subclass's transformRecord and
 * collect the key/value tuples it produces. The public entry points wrap an Avro record, or an
 * offset plus bytes pair, into a Source and send any exception to a HadoopTransformErrorHandler,
 * which uses the reject handler when one is set and otherwise rethrows, or logs and stores the
 * record. The static helpers turn the Result objects that subclasses fill back into Avro keys,
 * specific records or Text. Runtime configuration, component id, version and path are kept for
 * subclasses.
 */
package org.talend.transform.dataflow.hadoop.transform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.talend.bigdata.dataflow.serializer.KryoAvroRecordSerializer;
import org.talend.transform.dataflow.avro.AvroSparkUtils;
import org.talend.transform.dataflow.hadoop.HadoopTool;
import org.talend.transform.dataflow.hadoop.reject.OutputRejectHandler;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.ObjectSource;

import scala.Tuple2;

/**
 * Parent of the Hadoop data transformers that provides the following
 * initialization parameters (runtime engine configuration, Talend component metadata, and a
 * configured output reject handler, for example).
 */
public abstract class AbstractHadoopDataTransformer<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private final RuntimeExecConfiguration _runtimeEngineConfig;
    
    /**
     * Built from the same runtime configuration in the constructor; it is serialized along with
     * the transformer.
     */
    private final HadoopTransformErrorHandler<K, V> _errorHandler;
    
    private final String _componentId;
    
    private final String _version;
    
    private final String _path;
    
    /**
     * May stay null; the error handler then falls back to its own die-on-error, logging and
     * reject-file handling.
     */
    protected OutputRejectHandler<K, V> _rejectHandler;

    public AbstractHadoopDataTransformer(RuntimeExecConfiguration runtimeEngineConfig, String componentId, String version, String path) {
        _runtimeEngineConfig = runtimeEngineConfig;
        _componentId = componentId;
        _version = version;
        _path = path;
        _errorHandler = new HadoopTransformErrorHandler<>(runtimeEngineConfig);
    }

    /**
     * Subclasses add their output tuples to results; the entry points return the same collection.
     */
    public abstract Collection<Tuple2<K, V>> transformRecord(Collection<Tuple2<K, V>> results, Source source) throws Exception;

    public void setRejectHandler(OutputRejectHandler<K, V> rejectHandler) {
        this._rejectHandler = rejectHandler;
    }

    /**
     * Get the rejectHandler for this transformer.
     * 
     * @return the configured reject handler
     */
    public OutputRejectHandler<K, V> getOutputRejectHandler() {
        return _rejectHandler;
    }

    /**
     * Unlike transform, this always wraps the record as an ObjectSource and never checks for a
     * payload field.
     */
    public Iterable<Tuple2<K, V>> transformAvroRecord(GenericRecord tRec) throws Exception {
        Collection<Tuple2<K, V>> results = new ArrayList<>();
        try {
            transformRecord(results, new ObjectSource(tRec));
            return results;
        } catch (Exception e) {
            // On failure the tuples already added to results are dropped and only the error
            // handler's output is returned.
            return _errorHandler.handleError(getOutputRejectHandler(), tRec, e);
        }
    }

    public Collection<Tuple2<K, V>> transformBytesRecord(Tuple2<LongWritable, BytesWritable> tRec) throws Exception {
        // The key carries the record's start offset; it is kept so a reject can be labelled with
        // offset and length.
        Long start = tRec._1.get();
        BytesWritable tRecV = tRec._2;
        Collection<Tuple2<K, V>> results = new ArrayList<>();
        try {
            StreamSource source = HadoopTool.convertBytesWritableToStreamSource(tRecV);
            transformRecord(results, source);
            return results;
        } catch (Exception e) {
            return _errorHandler.handleError(getOutputRejectHandler(), start, tRecV, e);
        }
    }
    
    protected Source createSource(GenericRecord tRec){
      // Only payload records whose schema is STRING or BYTES are streamed; every other record,
      // including a payload with a null or different schema, falls through to an ObjectSource.
      if (isPayloadSource(tRec)) {
        Schema payloadSchema = AvroSparkUtils.getPayloadSchema(tRec);
        if (payloadSchema != null) {
          if (payloadSchema.getType() == Schema.Type.STRING) {
            // The payload is read from field 0 of the record.
            return new StreamSource(new StringReader(((CharSequence) tRec.get(0)).toString()));
          } else if (payloadSchema.getType() == Schema.Type.BYTES) {
            ByteBuffer bb = (ByteBuffer)tRec.get(0);
            // arrayOffset plus position skips bytes already consumed or outside a slice, and
            // remaining limits the length. For example, arrayOffset 0, position 4 and remaining 10
            // stream array bytes 4 to 13.
            return new StreamSource(new ByteArrayInputStream(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining()));
          }
        }
      }
      return new ObjectSource(tRec);
    }
    
    protected abstract boolean isPayloadSource(GenericRecord tRec);
    
    public Iterable<Tuple2<K, V>> transform(GenericRecord tRec) throws Exception {
        Collection<Tuple2<K, V>> results = new ArrayList<>();
        try {
            transformRecord(results, createSource(tRec));
        } catch (Exception e) {
            // Here, unlike transformAvroRecord, tuples produced before the failure are kept and
            // the error output is appended after them.
            results.addAll(_errorHandler.handleError(getOutputRejectHandler(), tRec, e));
        }
        return results;
    }
    
    /**
     * Same steps as transform, including the payload check in createSource.
     */
    public Iterable<Tuple2<K, V>> transformAvroPayload(GenericRecord tRec) throws Exception {
        Collection<Tuple2<K, V>> results = new ArrayList<>();
        try {
            transformRecord(results, createSource(tRec));
        } catch (Exception e) {
            results.addAll(_errorHandler.handleError(getOutputRejectHandler(), tRec, e));
        }
        return results;
    }

    /**
     * Create a new Result (Avro).
     * 
     * @return the newly created result
     */
    protected final Result initAvroResult() {
        return new ObjectResult();
    }

    /**
     * Create a new Result (Text/BytesWritable).
     * 
     * @return the newly created result
     */
    protected final Result initTextResult(final boolean isBinaryOutput) {
        // The binary branch uses a ByteArrayOutputStream because retrieveTextResultKey casts the
        // output stream to that type.
        if (isBinaryOutput) {
            return new StreamResult(new ByteArrayOutputStream());
        } else {
            return new StreamResult(new StringWriter());
        }
    }
   
    /**
     * A single record gives a one-element list, a Collection gives one entry per element, and
     * anything else, null included, gives an empty list. A collection element that is not a
     * GenericRecord throws ClassCastException.
     */
    public final static List<GenericRecord> convertGenericRecords(final Object resultObj ) {

      List<GenericRecord> records = new ArrayList<>();

      if ( resultObj instanceof GenericRecord ) {

        records.add((GenericRecord)resultObj);

      } else if (resultObj instanceof Collection) {

        for ( Object obj : (Collection)resultObj ) {

          records.add( (GenericRecord) obj );

        }

      }

      return records;
    }

    /**
     * Only the first record is returned and null when there is none. With registerSchema, that
     * record's schema is registered with the Kryo serializer.
     */
    protected final static AvroKey<GenericRecord> retrieveAvroResultKey(final Result result, final boolean registerSchema) {
      ObjectResult objectResult = (ObjectResult) result;
      List<GenericRecord> records = convertGenericRecords( objectResult.getObject() );
      if (records.isEmpty()) {
          return null;
      } else {
          GenericRecord record = records.get(0);
          if (registerSchema) {
              KryoAvroRecordSerializer.registerSchema(record.getSchema());
          }
          return new AvroKey<GenericRecord>(record);
      }
    }
    
    /**
     * Every record becomes a key, but only the first record's schema is registered; an empty
     * result gives an empty collection and registers nothing.
     */
    protected final static Collection<AvroKey<GenericRecord>> retrieveAvroResultKeys(final Result result, final boolean registerSchema) {
        ObjectResult objectResult = (ObjectResult) result;
        List<GenericRecord> records = convertGenericRecords( objectResult.getObject() );
        Collection<AvroKey<GenericRecord>> keys = new ArrayList<>();
        if (records.isEmpty()) {
            return keys;
        } else {
            if (registerSchema) {
                KryoAvroRecordSerializer.registerSchema(records.get(0).getSchema());
            }
        }
        for (GenericRecord record : records) {
            keys.add( new AvroKey<GenericRecord>(record) );
        }
        return keys;
    }
    
    /**
     * Each record is deep-copied into a specific record of the given schema; no schema is
     * registered here.
     */
    protected final static Collection<SpecificRecordBase> retrieveSpecificAvroResultKeys(final Result result, final Schema schema) {
      ObjectResult objectResult = (ObjectResult) result;
      List<GenericRecord> records = convertGenericRecords( objectResult.getObject() );
      Collection<SpecificRecordBase> keys = new ArrayList<>();
      if (records.isEmpty()) {
          return keys;
      } 
      for (GenericRecord genericRecord : records) {
        keys.add(AvroSparkUtils.genToSpecDeepCopy(schema, genericRecord));
      }
      return keys;
  }

    /**
     * Get the text representation of the extracted result data. Returns null if no text
     * representation can be produced.
     * 
     * @param result
     *            data to convert
     * @return text result key or null, if such a result key cannot be retrieved
     */
    protected final static Text retrieveTextResultKey(final Result result) {
        // Non-stream results such as an ObjectResult give null.
        if (!(result instanceof StreamResult)) {
            return null;
        }
        final StreamResult streamResult = (StreamResult) result;
        // The writer is checked before the output stream; initTextResult sets exactly one of them.
        if (null != streamResult.getWriter()) {
            // text result
            final String strValue = streamResult.getWriter().toString();
            return strValue == null ? null : HadoopTool.convertStringToTextTo(strValue);
        }
        if (null != streamResult.getOutputStream()) {
            // byte result
            final byte[] bytesValue = ((ByteArrayOutputStream) streamResult.getOutputStream()).toByteArray();
            return bytesValue == null ? null : HadoopTool.convertBytesToText(bytesValue);
        }
        return null;
    }

    protected RuntimeExecConfiguration getRuntimeEngineConfig() {
        return _runtimeEngineConfig;
    }

    protected String getComponentId() {
        return _componentId;
    }
    
    protected String getVersion() {
        return _version;
    }

    protected String getPath() {
        return _path;
    }

    /**
     * The extracted result text becomes the key and the path becomes the value, so K must be Text
     * for the unchecked cast to hold. For example, a writer holding "abc" and path "/in/a" add
     * (Text "abc", Text "/in/a"); a null key adds nothing.
     */
    protected Collection<Tuple2<K, Text>> getTextResults(Collection<Tuple2<K, Text>> results, final Result result, final String path) {
        final Text key = retrieveTextResultKey(result);
        if (null != key) {
            results.add(new Tuple2<>((K) key, createText(path)));
        }
        return results;
    }
    
    public static Text createText(String textStr) {
        // Null stays null instead of becoming an empty Text.
        return textStr == null ? null : new Text(textStr);
    }

}
