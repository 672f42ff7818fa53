/*
 * Replaces the parent reader's record-counting key with the record's starting byte offset, so
 * fixed-length records are keyed by their position in the file.
 */
package org.talend.transform.dataflow.hadoop.input;

import org.apache.hadoop.io.LongWritable;
import org.apache.spark.input.FixedLengthBinaryRecordReader;

public class FixedLengthRecordReader extends FixedLengthBinaryRecordReader {

    private int fixedLength;

    public FixedLengthRecordReader(int fixedLength) {
        this.fixedLength = fixedLength;
    }

    @Override
    public LongWritable getCurrentKey() {
        // The parent key counts records, so multiplying by the length gives the start offset; for
        // example, index 3 at length 80 gives 240. The long operand keeps the product from
        // overflowing int.
        LongWritable key = super.getCurrentKey();

        // turn the record index into a byte position
        LongWritable pos = new LongWritable(this.fixedLength * key.get() );
        
        return pos;
    }
}
