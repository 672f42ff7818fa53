/*
 * Contract for turning a failed output, given as raw bytes or an Avro record, plus its start
 * offset and error message, into key-value pairs for the reject output.
 */
package org.talend.transform.dataflow.hadoop.reject;

import java.io.Serializable;
import java.util.Collection;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.io.BytesWritable;

import scala.Tuple2;

public interface OutputRejectHandler<K, V> extends Serializable {
    public Collection<Tuple2<K, V>> process( BytesWritable tRecV, long startOffset, String errorMsg );

    public Collection<Tuple2<K, V>> process( GenericRecord tRec, long startOffset, String errorMsg );
}
