/*
 * Stand-in for outside code: the base of the map engine's record splitters. It reads the whole
 * file and finds every record from the file's start, so that each split emits exactly the records
 * that start inside it; the last one is read on past the split's end.
 */
package org.talend.transform.record;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.hadoop.fs.Seekable;

public abstract class AbstractRecordIterator implements IRecordIterator {

    protected byte[] _data;

    private long _splitStart;

    private long _splitEnd;

    private IBytesRecord _currentRecord;

    private float _progress;

    @Override
    public void initialize(InputStream in, long start, long length) throws IOException {
        if (start > 0) {
            if (!(in instanceof Seekable)) {
                throw new IOException("A split that starts at offset " + start + " needs a seekable stream");
            }
            ((Seekable) in).seek(0);
        }
        _data = in.readAllBytes();
        _splitStart = start;
        _splitEnd = start + length;
        begin();
    }

    /**
     * Called once the data is read, before the first record is looked for.
     */
    protected void begin() throws IOException {
    }

    /**
     * @return the next record of the file, whatever the split, or null after the last one
     */
    protected abstract IBytesRecord findNextRecord() throws IOException;

    @Override
    public boolean nextRecord() throws IOException {
        IBytesRecord record = findNextRecord();
        while (record != null && record.getStart() < _splitStart) {
            record = findNextRecord();
        }
        _currentRecord = record != null && record.getStart() < _splitEnd ? record : null;
        _progress = _currentRecord == null ? 1f
                : (float) (_currentRecord.getStart() - _splitStart) / Math.max(1, _splitEnd - _splitStart);
        return _currentRecord != null;
    }

    @Override
    public IBytesRecord getCurrentRecord() {
        return _currentRecord;
    }

    @Override
    public float getProgress() {
        return _progress;
    }

    /**
     * The record that starts at the given offset and holds the data's bytes from - to.
     */
    protected IBytesRecord createRecord(long start, int from, int to) {
        return new BytesRecord(start, Arrays.copyOfRange(_data, from, to));
    }

    private static class BytesRecord implements IBytesRecord {

        private final long _start;

        private final byte[] _value;

        BytesRecord(long start, byte[] value) {
            _start = start;
            _value = value;
        }

        @Override
        public long getStart() {
            return _start;
        }

        @Override
        public byte[] getValue() {
            return _value;
        }

        @Override
        public int getLen() {
            return _value.length;
        }
    }
}
