/*
 * Streaming counterpart of the RDD map builders. It maps a DStream of Avro records and splits the
 * result into one DStream per output row. withInputConfig accepts either a JavaDStream or a
 * JavaPairDStream and rejects anything else at once. build dispatches on that type to one of two
 * subclass transformData overloads, each returning (record, Text) pairs. It optionally persists
 * them and filters one stream per row name. getOutputStreamMap returns null until build has run.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.storage.StorageLevel;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaPairDStream;
import org.talend.transform.dataflow.hadoop.func.TextValueFilter;

import scala.Tuple2;

public abstract class SparkStreamToStreamMapBuilder<I extends GenericRecord, O extends SpecificRecordBase>
      extends AbstractSparkDataTransformBuilder {

   public SparkStreamToStreamMapBuilder<I, O> withComponentId(String componentId) {
      this.applyComponentId(componentId);
      return this;
   }

   public SparkStreamToStreamMapBuilder<I, O> withRuntimeConfig(long maxIdlePeriod,
         Map<String, String> executionPropertiesAsString, boolean dieOnError, boolean disableOutputAsPayload) {
      this.applyRuntimeConfig(maxIdlePeriod, executionPropertiesAsString, dieOnError, disableOutputAsPayload);
      return this;
   }

   /**
    * Unlike the four-argument overload, this one also forwards disableInputAsPayload and
    * requiresMultipleResults.
    */
   public SparkStreamToStreamMapBuilder<I, O> withRuntimeConfig(long maxIdlePeriod,
			Map<String, String> executionPropertiesAsString, boolean dieOnError, boolean disableInputAsPayload,
			boolean disableOutputAsPayload, boolean requiresMultipleResults) {
	  this.applyRuntimeConfig(maxIdlePeriod, executionPropertiesAsString, dieOnError, disableInputAsPayload,
			disableOutputAsPayload, requiresMultipleResults);
	  return this;
   }

   public SparkStreamToStreamMapBuilder<I, O> withRuntimeConfig(long maxIdlePeriod, boolean dieOnError,
			boolean disableInputAsPayload, boolean disableOutputAsPayload, boolean requiresMultipleResults) {
	  this.applyRuntimeConfig(maxIdlePeriod, new HashMap<>(), dieOnError, disableInputAsPayload, disableOutputAsPayload,
		   requiresMultipleResults);
	  return this;
	}

   protected String _mapPath;
   /**
    * Typed Object because two stream kinds are accepted; withInputConfig admits only JavaDStream
    * or JavaPairDStream.
    */
   protected Object _data_i;

   public SparkStreamToStreamMapBuilder<I, O> withTransformConfig(String mapPath, StorageLevel storageLevel) {
      _mapPath = mapPath;
      _storageLevel = storageLevel;
      return this;
   }

   /**
    * Element path to output row name; only the row names are read when splitting.
    */
   protected Map<String, String> _mapOutputEleToRow = new HashMap<String, String>();
   protected Map<String, String> _mapOutputRowToSchema = new HashMap<String, String>();
   protected StorageLevel _storageLevel;
   /**
    * Filled by build and returned by getOutputStreamMap.
    */
   private Map<String, JavaDStream<O>> _data_o;

   public SparkStreamToStreamMapBuilder<I, O> withOutputConfig(String outputRow, String outputElem,
         String outputSchema) {
      _mapOutputEleToRow.put(outputElem, outputRow);
      _mapOutputRowToSchema.put(outputRow, outputSchema);
      return this;
   }

   public SparkStreamToStreamMapBuilder<I, O> withInputConfig(Object data_i) {
      // Null fails both checks, so withInputConfig(null) throws IllegalStateException "Unsupported
      // input type of null".
      if (!(data_i instanceof JavaPairDStream) && !(data_i instanceof JavaDStream)) {
         throw new IllegalStateException("Unsupported input type of " + data_i);
      }
      this._data_i = data_i;
      return this;
   }

   @SuppressWarnings("unchecked")
   @Override
   public void build(JavaSparkContext sparkCtx) throws IOException {
      // JavaDStream is tested first, and anything else goes to the pair overload; when no input
      // was set, null reaches that overload.
      JavaPairDStream<O, Text> data_m = (_data_i instanceof JavaDStream) ? transformData((JavaDStream<I>) _data_i)
            : transformData((JavaPairDStream<NullWritable, I>) _data_i);
      if (_storageLevel != null) {
         data_m.persist(_storageLevel);
      }
      _data_o = transformMultipleAvro(data_m);
   }

   /**
    * Pair input whose NullWritable keys carry nothing and whose values are the records.
    */
   protected abstract JavaPairDStream<O, Text> transformData(JavaPairDStream<NullWritable, I> jsc);

   protected abstract JavaPairDStream<O, Text> transformData(JavaDStream<I> jsc);

   public Map<String, JavaDStream<O>> getOutputStreamMap() {
      return _data_o;
   }


   @SuppressWarnings("unchecked")
   private Map<String, JavaDStream<O>> transformMultipleAvro(JavaPairDStream<O, Text> data_m) {
      Map<String, JavaDStream<O>> mapOutputToRDD = new HashMap<>();
      JavaPairDStream<O, Text> data_f;
      // One filtered stream per distinct row name; a duplicate name replaces the earlier entry.
      for (String outputConnectionId : _mapOutputEleToRow.values()) {
         data_f = data_m.filter(new TextValueFilter<>(outputConnectionId));

         // Returns the first tuple element, the mapped record, dropping the Text row tag;
         // serialVersionUID is there because Spark serializes the function to executors.
         Function<Tuple2<O, Text>, O> transformFunc = new Function<Tuple2<O, Text>, O>() {
			private static final long serialVersionUID = 1L;

			@Override
		    public O call(Tuple2<O, Text> v1) throws Exception {
				return v1._1;
			}
		 };
         // Defines the stream lazily; the map runs on each batch only once the streaming context
         // starts.
         JavaDStream<O> data_o = data_f.map(transformFunc);
         mapOutputToRDD.put(outputConnectionId, data_o);
      }
      return mapOutputToRDD;
   }

}
