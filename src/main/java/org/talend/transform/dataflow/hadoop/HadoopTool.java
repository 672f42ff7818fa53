/*
 * Static helpers that convert between Hadoop Text, BytesWritable, byte arrays, Strings and an XML
 * StreamSource, and compare Text with a String.
 */
package org.talend.transform.dataflow.hadoop;

import java.io.ByteArrayInputStream;

import javax.xml.transform.stream.StreamSource;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;

public class HadoopTool {

    public final static BytesWritable convertTextToBytesWritable(Text data) {
        return new BytesWritable(data.getBytes(), data.getLength()); // create BytesWritable with Text
    }

    public final static StreamSource convertBytesWritableToStreamSource(BytesWritable wBytes) {
        // getBytes can return a backing array longer than the data, so only the first getLength
        // bytes are read.
        return new StreamSource(new ByteArrayInputStream(wBytes.getBytes(), 0, wBytes.getLength()));
    }

    public final static String convertBytesWritableToString(BytesWritable wBytes) {
        // Decodes with the platform default charset, whereas Text holds UTF-8.
        return new String(wBytes.getBytes(), 0, wBytes.getLength());
    }

    public final static String convertTextToString(Text x) {
        return x.toString();
    }

    /**
     * A null value throws NullPointerException. The Text is decoded as UTF-8 before the
     * comparison.
     */
    public final static boolean matchTextToString(String value, Text x) {
        return value.equals(x.toString());
    }

    public final static Text convertStringToTextTo(String x) {
        // The string is interned before Text encodes it as UTF-8.
        return new Text(x.intern());
    }

    public final static Text convertBytesToText(byte[] x) {
        return new Text(x);
    }
}
