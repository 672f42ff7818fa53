package org.talend.transform.dataflow.hadoop.input;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

/**
 * Reads records ended by a delimiter, keyed by their byte offsets, and drops the first lines of
 * the file. Only the split that starts at offset 0 holds them.
 */
public class SkippableLineRecordReader extends RecordReader<LongWritable, Text> {

    private final LineRecordReader _lineReader;

    private final int _skiplines;

    /**
     * @param delimiter the record delimiter, null for the usual line ends
     * @param skiplines the number of lines to drop at the start of the file
     */
    public SkippableLineRecordReader(String delimiter, int skiplines) {
        _lineReader = delimiter == null ? new LineRecordReader()
                : new LineRecordReader(delimiter.getBytes(StandardCharsets.UTF_8));
        _skiplines = skiplines;
    }

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        _lineReader.initialize(split, context);
        if (((FileSplit) split).getStart() == 0) {
            for (int i = 0; i < _skiplines && _lineReader.nextKeyValue(); i++) {
                // the line is dropped
            }
        }
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        return _lineReader.nextKeyValue();
    }

    @Override
    public LongWritable getCurrentKey() {
        return _lineReader.getCurrentKey();
    }

    @Override
    public Text getCurrentValue() {
        return _lineReader.getCurrentValue();
    }

    @Override
    public float getProgress() throws IOException {
        return _lineReader.getProgress();
    }

    @Override
    public void close() throws IOException {
        _lineReader.close();
    }
}
