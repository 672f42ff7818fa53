/*
 * Stand-in for outside code: the map engine's factory of record splitters.
 */
package org.talend.transform.record;

import java.util.regex.Pattern;

import org.talend.transform.record.startend.CharRecordIterator;

public class RecordIteratorFactory {

    private RecordIteratorFactory() {
    }

    private static Pattern compile(String tag, boolean isRegex) {
        return tag == null ? null : Pattern.compile(tag, isRegex ? 0 : Pattern.LITERAL);
    }

    public static IRecordIterator createStartEndRecordIterator(String startTag, String endTag, boolean isRegexStart,
            boolean isRegexEnd, int maxTagLen) {
        return new CharRecordIterator(compile(startTag, isRegexStart), compile(endTag, isRegexEnd), maxTagLen);
    }

    public static IRecordIterator createStartWithRecordIterator(String startTag, int minRecLen, int maxRecLen,
            int footerLen) {
        return new SignatureRecordIterator(compile(startTag, false), minRecLen, maxRecLen, footerLen);
    }

    public static IRecordIterator createFieldsSignatureRecordIterator(String signature, int minRecLen, int maxRecLen,
            int footerLen) {
        return new SignatureRecordIterator(compile(signature, true), minRecLen, maxRecLen, footerLen);
    }

    public static IRecordIterator createVariableBlockedSignatureRecordIterator(int maxBlkSize, int minRecLen,
            int maxRecLen) {
        return new VariableBlockedRecordIterator(maxBlkSize, minRecLen, maxRecLen);
    }
}
