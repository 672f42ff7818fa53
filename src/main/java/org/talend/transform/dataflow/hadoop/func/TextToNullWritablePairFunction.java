/*
 * Pairs each element of any type K, whatever the class name suggests, with the shared NullWritable
 * instance as its value.
 */
package org.talend.transform.dataflow.hadoop.func;

import org.apache.hadoop.io.NullWritable;
import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

public class TextToNullWritablePairFunction<K> implements PairFunction<K, K, NullWritable> {

    private static final long serialVersionUID = 1L;

    public Tuple2<K, NullWritable> call(K t) throws Exception {
        return new Tuple2<K, NullWritable>(t, NullWritable.get());
    }

}
