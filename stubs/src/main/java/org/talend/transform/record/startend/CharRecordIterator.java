/*
 * Stand-in for outside code: the map engine's splitter for records between a start tag and an end
 * tag (or the next start tag), found in the file's characters.
 */
package org.talend.transform.record.startend;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talend.transform.record.AbstractRecordIterator;
import org.talend.transform.record.IBytesRecord;

public class CharRecordIterator extends AbstractRecordIterator {

    private final Pattern _startTag;

    private final Pattern _endTag;

    private final int _maxTagLen;

    private Charset _charset = StandardCharsets.UTF_8;

    private String _text;

    private int _pos;

    private int _charMark;

    private long _byteMark;

    /**
     * @param endTag null when a record runs to the next start tag
     */
    public CharRecordIterator(Pattern startTag, Pattern endTag, int maxTagLen) {
        _startTag = startTag;
        _endTag = endTag;
        _maxTagLen = maxTagLen;
    }

    /**
     * @param encoding the file's encoding, null for UTF-8
     */
    public void setEncoding(String encoding) {
        _charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    @Override
    protected void begin() {
        _text = new String(_data, _charset);
        _pos = 0;
        _charMark = 0;
        _byteMark = 0;
    }

    /**
     * @return start and end of the first match from the given index no longer than maxTagLen, or
     *         null
     */
    private int[] find(Pattern tag, int from) {
        Matcher matcher = tag.matcher(_text);
        while (from <= _text.length() && matcher.find(from)) {
            if (matcher.end() - matcher.start() <= _maxTagLen) {
                return new int[] { matcher.start(), matcher.end() };
            }
            from = matcher.start() + 1;
        }
        return null;
    }

    /**
     * The byte offset of a character index; indexes are asked in increasing order.
     */
    private long byteOffset(int charIndex) {
        _byteMark += _text.substring(_charMark, charIndex).getBytes(_charset).length;
        _charMark = charIndex;
        return _byteMark;
    }

    @Override
    protected IBytesRecord findNextRecord() {
        int[] start = find(_startTag, _pos);
        if (start == null) {
            return null;
        }
        if (_endTag == null) {
            int[] next = find(_startTag, Math.max(start[1], start[0] + 1));
            _pos = next == null ? _text.length() : next[0];
        } else {
            int[] end = find(_endTag, start[1]);
            if (end == null) {
                return null;
            }
            _pos = end[1];
        }
        long from = byteOffset(start[0]);
        long to = byteOffset(_pos);
        return createRecord(from, (int) from, (int) to);
    }
}
