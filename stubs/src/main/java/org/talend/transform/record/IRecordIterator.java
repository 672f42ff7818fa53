/*
 * Stand-in for outside code: the map engine's record splitter interface.
 */
package org.talend.transform.record;

import java.io.IOException;
import java.io.InputStream;

public interface IRecordIterator {

    /**
     * @param in the file's stream, positioned at the split's start
     * @param start the split's start offset in the file
     * @param length the split's length
     */
    void initialize(InputStream in, long start, long length) throws IOException;

    boolean nextRecord() throws IOException;

    IBytesRecord getCurrentRecord();

    float getProgress();
}
