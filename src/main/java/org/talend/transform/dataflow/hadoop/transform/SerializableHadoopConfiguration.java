package org.talend.transform.dataflow.hadoop.transform;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.hadoop.conf.Configuration;

/**
 * Allows to transport Hadoop Configuration as broadcast variable.
 */
public class SerializableHadoopConfiguration implements Serializable, KryoSerializable {

    private static final long serialVersionUID = 1L;

    // Written through the Writable contract, Configuration itself is not Serializable
    private transient Configuration _conf;

    /**
     * Call this constructor with a valid Hadoop configuration.
     *
     * @param conf the Hadoop configuration
     */
    public SerializableHadoopConfiguration( Configuration conf ) {

        _conf = conf;
    }

    /**
     * Configuration(false) skips the default resources, so only the serialized entries are
     * present.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {

        _conf = new Configuration( false );
        _conf.readFields( in );
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {

        out.defaultWriteObject();
        _conf.write( out );
    }

    /**
     * Returns the Hadoop configuration.
     *
     * @return the Hadoop configuration
     */
    public Configuration getConfiguration() {

        return _conf;
    }

    /**
     * This mirrors the Java serialization path for Kryo. IOException is wrapped because Kryo's
     * read and write cannot throw checked exceptions.
     */
    @Override
    public void read( Kryo kryo, Input in ) {

        try {
            _conf = new Configuration( false );
            _conf.readFields( new DataInputStream( in ) );
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }
    }

    @Override
    public void write( Kryo kryo, Output out ) {

        try {
            // Using DataOutputStream for not closing output
            DataOutputStream dos = new DataOutputStream(out);
            _conf.write( dos );
            // Flushing pushes the written bytes through to the Kryo output before returning.
            dos.flush();
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }
    }

}
