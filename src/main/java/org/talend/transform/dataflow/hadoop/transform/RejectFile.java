/*
 * Wraps an HDFS output stream together with the path it writes to. The stream either appends to an
 * existing file or creates a new file beside a base path. Data goes through write until close
 * releases the stream, and toString reports the path actually used.
 */
package org.talend.transform.dataflow.hadoop.transform;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 *
 * Handle writing on given HDFS file
 */
public class RejectFile {


    private final Path _hdfsPath;
    private final FSDataOutputStream _os;

    private RejectFile(Path hdfsPath, FSDataOutputStream os){
        _hdfsPath = hdfsPath;
        _os = os;
    }

    public static RejectFile forAppend(FileSystem fs,  Path hdfsPath) throws IOException {
        // fs.append opens the existing file and writes after its current end.
        FSDataOutputStream os = fs.append( hdfsPath );
        return new RejectFile(hdfsPath, os);
    }

    public static RejectFile forSeparate(FileSystem fs,  Path hdfsPath, String suffix) throws IOException {
        // mergePaths concatenates, e.g. "/rejects/out" and "_1024_300" give
        // "/rejects/out_1024_300". A name that is taken gets a count, as in
        // "/rejects/out_1024_300_1", so no earlier reject is overwritten.
        Path separatePath = Path.mergePaths( hdfsPath, new Path( "_" + suffix ) );
        for (int count = 1; ; count++) {
            try {
                // Passing false for overwrite makes create fail with FileAlreadyExistsException on
                // a taken name, which drives the retry with the next count.
                FSDataOutputStream os = fs.create( separatePath, false );
                return new RejectFile(separatePath, os);
            } catch (FileAlreadyExistsException e) {
                separatePath = Path.mergePaths( hdfsPath, new Path( "_" + suffix + "_" + count ) );
            }
        }
    }

    public void close() throws IOException {
        _os.close();
    }
    public void write(byte[]  data) throws IOException {
        _os.write(data);
    }

    public String toString(){
        return _hdfsPath.toString();
    }
}
