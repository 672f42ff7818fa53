/*
 * Applies a map transformation to an RDD of Avro records that the caller supplies, then splits the
 * result by output row. withInputConfig stores the input RDD and withOutputConfig maps element
 * paths to row names and row names to schemas. build passes the input to the subclass's
 * transformData, which returns (record, Text) pairs tagged with a row name. It optionally persists
 * them and filters out one RDD per row. getOutputRddMap returns null before build.
 */
package org.talend.transform.dataflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.talend.transform.dataflow.hadoop.func.TextValueFilter;

public abstract class SparkRddToRddMapBuilder<I extends GenericRecord, O extends SpecificRecordBase>
      extends AbstractSparkDataTransformBuilder {

   public SparkRddToRddMapBuilder<I, O> withComponentId(String componentId) {
      this.applyComponentId(componentId);
      return this;
   }

   public SparkRddToRddMapBuilder<I, O> withRuntimeConfig(long maxIdlePeriod,
         Map<String, String> executionPropertiesAsString,
         boolean dieOnError, boolean disableOutputAsPayload) {
      this.applyRuntimeConfig(maxIdlePeriod, executionPropertiesAsString, dieOnError, disableOutputAsPayload);
      return this;
   }

   public SparkRddToRddMapBuilder<I, O> withRuntimeConfig(long maxIdlePeriod, boolean dieOnError,
         boolean disableOutputAsPayload) {
      this.applyRuntimeConfig(maxIdlePeriod, new HashMap<>(), dieOnError, disableOutputAsPayload);
      return this;
   }

   public SparkRddToRddMapBuilder<I, O> withRuntimeConfig(long maxIdlePeriod, boolean dieOnError,
         boolean disableOutputAsPayload, boolean requiresMultipleResults) {
      this.applyRuntimeConfig(maxIdlePeriod, new HashMap<>(), dieOnError, disableOutputAsPayload,
            requiresMultipleResults);
      return this;
   }

   protected String _mapPath;
   /**
    * Handed unchanged to transformData; if withInputConfig was never called, it is null.
    */
   protected JavaRDD<I> _data_i;

   /**
    * The only transform overload; a null storage level just skips persisting.
    */
   public SparkRddToRddMapBuilder<I, O> withTransformConfig(String mapPath, StorageLevel storageLevel) {
      _mapPath = mapPath;
      _storageLevel = storageLevel;
      return this;
   }

   /**
    * Element path to output row name; a repeated element path keeps the last row.
    */
   protected Map<String, String> _mapOutputEleToRow = new HashMap<String, String>();   
   /**
    * Row name to schema; a null schema is stored as is, and a repeated row keeps the last schema.
    */
   protected Map<String, String> _mapOutputRowToSchema = new HashMap<String, String>();
   protected StorageLevel _storageLevel;
   private Map<String, JavaRDD<O>> _data_o;

   public SparkRddToRddMapBuilder<I, O> withOutputConfig(String outputRow, String outputElem, String outputSchema) {
      _mapOutputEleToRow.put(outputElem, outputRow);
      _mapOutputRowToSchema.put(outputRow, outputSchema);
      return this;
   }

   public SparkRddToRddMapBuilder<I, O> withInputConfig(JavaRDD<I> data_i) {
      this._data_i = data_i;
      return this;
   }

   @Override
   public void build(JavaSparkContext sparkCtx) throws IOException {
      // The subclass tags each output record with the name of its row in the Text value.
      JavaPairRDD<O, Text> data_m = transformData(_data_i);
      if (_storageLevel != null) {
         data_m.persist(_storageLevel);
      }
      // Splitting after persist lets every row's filter reuse the cached pairs.
      _data_o = transformMultipleAvro(sparkCtx.hadoopConfiguration(), data_m);
   }

   /**
    * Subclass hook that performs the map on the input RDD.
    */
   protected abstract JavaPairRDD<O, Text> transformData(JavaRDD<I> jsc);

   public Map<String, JavaRDD<O>> getOutputRddMap() {
      return _data_o;
   }

   @SuppressWarnings("unchecked")
   private Map<String, JavaRDD<O>> transformMultipleAvro(Configuration conf, JavaPairRDD<O, Text> data_m) {
      Map<String, JavaRDD<O>> mapOutputToRDD = new HashMap<>();
      JavaRDD<O> data_o = null;
      // Duplicate row names replace earlier entries, so the map holds one lazy RDD per distinct
      // row name.
      for (String outputConnectionId : _mapOutputEleToRow.values()) {
         data_o = data_m.filter(new TextValueFilter<>(outputConnectionId)).keys();
         mapOutputToRDD.put(outputConnectionId, data_o);
      }
      return mapOutputToRDD;
   }


}
