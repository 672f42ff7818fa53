/*
 * Maps one input source to at most one Text key with a null value. The map runtime fills a text
 * result holder, and its content is read back as the key.
 */
package org.talend.transform.dataflow.spark.map;

import java.util.Collection;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.talend.transform.dataflow.runtime.RuntimeEngineConfig;

import scala.Tuple2;

/**
 * Function which:
 * <ul>
 * <li>input: bytes</li>
 * <ul>
 * <li>the bytes can be anything: text, avro...</li>
 * </ul>
 * <li>output:</li>
 * <ul>
 * <li>key: text</li>
 * <li>value: null</li>
 * </ul>
 * </ul>
 *
 */

public class BytesToTextTransformation extends AbstractMapTransformation<Text> {

    public BytesToTextTransformation(RuntimeEngineConfig runtimeEngineConfig, String componentId, String mapPath) {
        super(runtimeEngineConfig, componentId, mapPath);
    }

    private static final long serialVersionUID = 1L;

    @Override
    protected void transformRecord(Collection<Tuple2<Text, NullWritable>> results, Source source) throws Exception {
        Result result = initTextResult();
        getMapTransformRuntime().run(source, result);
        // When the result yields null, the source produces no tuple; otherwise it produces exactly
        // one.
        Text key = retrieveTextResultKey(result);
        if (null != key) {
            results.add(new Tuple2<Text, NullWritable>(key, null));
        }
    }

}
