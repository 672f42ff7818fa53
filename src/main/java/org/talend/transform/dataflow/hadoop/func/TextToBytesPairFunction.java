/*
 * A Spark pair function that keeps each record's LongWritable key and replaces its Text value with
 * a BytesWritable over the same bytes. The SEPARATOR branch of TdmSparkConfig.getBytesRDD uses it
 * so that text input yields the same pair type as the byte-record formats.
 */
package org.talend.transform.dataflow.hadoop.func;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.function.PairFunction;
import org.talend.transform.dataflow.hadoop.HadoopTool;

import scala.Tuple2;

public class TextToBytesPairFunction implements PairFunction<Tuple2<LongWritable, Text>, LongWritable, BytesWritable> {

    private static final long serialVersionUID = 1L;

    @Override
    public Tuple2<LongWritable, BytesWritable> call(Tuple2<LongWritable, Text> t) throws Exception {
        BytesWritable v = HadoopTool.convertTextToBytesWritable(t._2);
        return new Tuple2<LongWritable, BytesWritable>(t._1, v);
    }
}
