/*
 * Stand-in for outside code: a record found by the map engine's record splitter.
 */
package org.talend.transform.record;

public interface IBytesRecord {

    /**
     * @return the record's absolute byte offset in the file
     */
    long getStart();

    byte[] getValue();

    int getLen();
}
