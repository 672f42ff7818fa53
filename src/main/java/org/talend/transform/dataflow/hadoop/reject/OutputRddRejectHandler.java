/*
 * Turns a record that failed at output into reject records for the Spark flow. Raw bytes or an
 * Avro record are first reduced to a byte array. The shared private process then builds one
 * generic record from the reject schema, holding those bytes, the start offset and a shortened
 * error message. That record goes through AbstractHadoopDataTransformer.convertGenericRecords, and
 * each result is deep-copied into a specific record and paired with a Text built from the filter
 * key.
 */
package org.talend.transform.dataflow.hadoop.reject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.talend.transform.avro.AvroUtils;
import org.talend.transform.dataflow.avro.AvroSparkUtils;
import org.talend.transform.dataflow.hadoop.transform.AbstractHadoopDataTransformer;

import scala.Tuple2;

/**
 * Implements output reject strategy used on Spark platform.
 * <p/>
 * Generates a reject record following the given reject schema, holding the failed input,
 * its record id and the error message, and pairs it with the filter key.
 */
public class OutputRddRejectHandler implements OutputRejectHandler<SpecificRecordBase, Text> {

    private static final long serialVersionUID = 1L;

    /**
     * Reject schema is kept as JSON text and parsed again on every process call.
     */
    private String _rejectSchema;
    private String _filterKey;
    
    private static final String INVALID_INPUT_COL = "inputRecord";
    private static final String RECORD_ID_COL = "recordId";
    private static final String ERR_MSG_COL = "errorMessage";

    /**
     * Maximum number of characters of the error message that a reject record keeps.
     */
    private static final int ERR_MSG_LIMIT = 2048;


    public OutputRddRejectHandler( String rejectSchema, String filterKey ) {
        _rejectSchema = rejectSchema;
        _filterKey = filterKey;
    }

    public Collection<Tuple2<SpecificRecordBase, Text>> process( BytesWritable tRecV, long startOffset, String errorMsg ) {
        // copyBytes returns only the first getLength bytes of the backing buffer, so padding
        // beyond the valid data never reaches the reject record.
        return process(tRecV.copyBytes(), startOffset, tRecV.getLength(), errorMsg);
    }

    public Collection<Tuple2<SpecificRecordBase, Text>> process( GenericRecord tRec, long startOffset, String errorMsg ) {
        byte[] input = null;
        try {
            input = AvroUtils.encodeBinary(tRec);
        } catch (IOException e) {
            // If encoding fails, the reject is still emitted, with an empty input column.
            input = new byte[0];
        }
        return process(input, startOffset, input.length, errorMsg);
    }


    private Collection<Tuple2<SpecificRecordBase, Text>> process(byte[] inputData, long startOffset, int length, String errorMsg){

        Collection<Tuple2<SpecificRecordBase, Text>> results = new ArrayList<Tuple2<SpecificRecordBase, Text>>();

        Schema schema = new Schema.Parser().parse(_rejectSchema);
        GenericData.Record r = new GenericData.Record(schema);
        // Each column is filled only when the reject schema declares it, so a schema may leave out
        // any of the three.
        if (schema.getField(INVALID_INPUT_COL) != null ) {
            r.put(INVALID_INPUT_COL, ByteBuffer.wrap(inputData , 0, length));
        }
        // A negative start offset leaves the record id unset.
        if (schema.getField(RECORD_ID_COL) != null && startOffset >= 0) {
            r.put(RECORD_ID_COL, startOffset);
        }
        if (schema.getField(ERR_MSG_COL) != null) {
            // A 5000-character message keeps its first 2048 characters, while a 100-character one
            // is kept whole.
            int errLength = errorMsg.length() > ERR_MSG_LIMIT? ERR_MSG_LIMIT : errorMsg.length();
            r.put(ERR_MSG_COL,  errorMsg.substring(0, errLength));
        }

        List<GenericRecord> records = AbstractHadoopDataTransformer.convertGenericRecords( r );
        Collection<SpecificRecordBase> keys = new ArrayList<>();
        for (GenericRecord genericRecord : records) {
            keys.add(AvroSparkUtils.genToSpecDeepCopy(schema, genericRecord));
        }
        
        // Each converted record gets its own Text of the filter key, so the result holds one pair
        // per record returned by convertGenericRecords.
        for (SpecificRecordBase key : keys) {
            results.add(new Tuple2<SpecificRecordBase, Text>(key , AbstractHadoopDataTransformer.createText(_filterKey)));
        }

        return results;
    }

   
}
