/*
 * Stand-in for outside code: the map engine's splitter for records that begin with a signature
 * (a literal start tag, or a regular expression over the bytes read as ISO-8859-1).
 */
package org.talend.transform.record;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SignatureRecordIterator extends AbstractRecordIterator {

    private final Pattern _signature;

    private final int _minRecLen;

    private final int _maxRecLen;

    private final int _footerLen;

    private Matcher _matcher;

    private int _dataEnd;

    private int _nextStart;

    SignatureRecordIterator(Pattern signature, int minRecLen, int maxRecLen, int footerLen) {
        _signature = signature;
        _minRecLen = minRecLen;
        _maxRecLen = maxRecLen;
        _footerLen = footerLen;
    }

    @Override
    protected void begin() {
        // the last footerLen bytes belong to no record
        _dataEnd = Math.max(0, _data.length - _footerLen);
        _matcher = _signature.matcher(new String(_data, StandardCharsets.ISO_8859_1));
        _matcher.useTransparentBounds(true).useAnchoringBounds(false);
        _nextStart = find(0);
    }

    private int find(long from) {
        if (from > _dataEnd) {
            return -1;
        }
        _matcher.region((int) from, _dataEnd);
        return _matcher.find() ? _matcher.start() : -1;
    }

    @Override
    protected IBytesRecord findNextRecord() {
        if (_nextStart < 0) {
            return null;
        }
        int start = _nextStart;
        // the next signature is looked for from minRecLen bytes after this record's start
        _nextStart = find(start + (long) Math.max(_minRecLen, 1));
        long end = Math.min(_nextStart < 0 ? _dataEnd : _nextStart, start + (long) _maxRecLen);
        return createRecord(start, start, (int) end);
    }
}
