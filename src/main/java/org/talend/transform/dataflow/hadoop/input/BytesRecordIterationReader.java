/*
 * Adapts a record iterator into a Hadoop RecordReader whose keys are record start offsets and
 * whose values are record bytes. initialize opens the split's file, seeks to the split start and
 * hands the stream, start and length to the iterator. nextKeyValue advances the iterator and
 * caches its current record, and the key and value getters build new writables from that cached
 * record. Progress comes from the iterator, and close releases the stream opened in initialize.
 */
package org.talend.transform.dataflow.hadoop.input;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.talend.transform.record.IBytesRecord;
import org.talend.transform.record.IRecordIterator;

public class BytesRecordIterationReader extends RecordReader<LongWritable, BytesWritable> {

    private FSDataInputStream _filein;

    private IRecordIterator _recordIterator;
    
    private IBytesRecord _currentRecord;
    
    public BytesRecordIterationReader(IRecordIterator recordIterator) {
        _recordIterator = recordIterator;
    }

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        // Only a FileSplit supplies the path, start and length needed below; any other split type
        // is rejected before anything is opened.
        if (!(split instanceof FileSplit fileSplit)) {
            throw new IllegalArgumentException("Only compatible with " + FileSplit.class);
        }
        FileSystem fs = fileSplit.getPath().getFileSystem(context.getConfiguration());
        _filein = fs.open(fileSplit.getPath());
        long splitStart = fileSplit.getStart();
        // The stream is positioned at the split start before the iterator gets it, and the
        // iterator also receives start and length so it can tell where the split ends.
        _filein.seek(splitStart);
        _recordIterator.initialize(_filein, splitStart, fileSplit.getLength());
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        if (_recordIterator.nextRecord()) {
            // The key and value getters read this cached record, so they need a prior call here
            // that returned true; before that the field is null.
            _currentRecord = _recordIterator.getCurrentRecord();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public LongWritable getCurrentKey() throws IOException, InterruptedException {
        return new LongWritable(_currentRecord.getStart());
    }

    @Override
    public BytesWritable getCurrentValue() throws IOException, InterruptedException {
        // A new BytesWritable is built per call and filled with exactly payload.length bytes, so
        // callers holding an earlier value do not see it change.
        BytesWritable bw = new BytesWritable();
        byte[] payload = _currentRecord.getValue();
        bw.set(payload, 0, payload.length);
        return bw;
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
        return _recordIterator.getProgress();
    }

    @Override
    public void close() throws IOException {
        // The stream is null when initialize never ran or failed before opening the file.
        if(_filein != null) {
            _filein.close();
        }
        
    }

}
