/*
 * A Spark filter function that keeps a pair only when its Text value equals the String given to
 * the constructor; the key of type K is never read, and a null filter string makes every call
 * throw.
 */
package org.talend.transform.dataflow.hadoop.func;

import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.function.Function;
import org.talend.transform.dataflow.hadoop.HadoopTool;

import scala.Tuple2;

/**
 * return true if input value equals to input
 * 
 * @param <K>
 */
public class TextValueFilter<K> implements Function<Tuple2<K,Text>, Boolean> {

    private static final long       serialVersionUID = 1L;

    protected final String _valueFilter;

    public TextValueFilter(String valueFilter) {
        _valueFilter = valueFilter;
    }

    @Override
    public Boolean call(Tuple2<K,Text> pair) throws Exception {
        return HadoopTool.matchTextToString(_valueFilter, pair._2);
    }

}
