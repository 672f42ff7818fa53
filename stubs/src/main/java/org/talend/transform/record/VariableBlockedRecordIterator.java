/*
 * Stand-in for outside code: the map engine's splitter for variable length records, each after a
 * 4-byte descriptor whose first two bytes give its length, descriptor included; with a maximum
 * block size, the records sit in blocks that each follow a block descriptor of the same form.
 */
package org.talend.transform.record;

import java.io.IOException;

class VariableBlockedRecordIterator extends AbstractRecordIterator {

    private static final int DESCRIPTOR_LEN = 4;

    private final int _maxBlkSize;

    private final int _minRecLen;

    private final int _maxRecLen;

    private int _pos;

    private int _blockEnd;

    VariableBlockedRecordIterator(int maxBlkSize, int minRecLen, int maxRecLen) {
        _maxBlkSize = maxBlkSize;
        _minRecLen = minRecLen;
        _maxRecLen = maxRecLen;
    }

    @Override
    protected void begin() {
        _pos = 0;
        _blockEnd = _maxBlkSize > 0 ? 0 : _data.length;
    }

    private int readLength(int offset) throws IOException {
        if (offset + DESCRIPTOR_LEN > _data.length) {
            throw new IOException("Truncated descriptor at offset " + offset);
        }
        return ((_data[offset] & 0xff) << 8) | (_data[offset + 1] & 0xff);
    }

    @Override
    protected IBytesRecord findNextRecord() throws IOException {
        while (_maxBlkSize > 0 && _pos >= _blockEnd && _pos < _data.length) {
            int blkLen = readLength(_pos);
            if (blkLen < DESCRIPTOR_LEN || blkLen > _maxBlkSize) {
                throw new IOException("Block length " + blkLen + " at offset " + _pos + " is not within [" + DESCRIPTOR_LEN
                        + ", " + _maxBlkSize + "]");
            }
            _blockEnd = Math.min(_pos + blkLen, _data.length);
            _pos += DESCRIPTOR_LEN;
        }
        if (_pos >= _blockEnd) {
            return null;
        }
        int start = _pos;
        int recLen = readLength(start);
        if (recLen < Math.max(_minRecLen, DESCRIPTOR_LEN) || recLen > _maxRecLen) {
            throw new IOException("Record length " + recLen + " at offset " + start + " is not within [" + _minRecLen
                    + ", " + _maxRecLen + "]");
        }
        _pos += recLen;
        return createRecord(start, start + DESCRIPTOR_LEN, Math.min(_pos, _data.length));
    }
}
