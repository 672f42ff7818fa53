/*
 * Adapts a record-splitting iterator to Hadoop's RecordReader contract. Each record's start offset
 * becomes the key and its bytes become the value. initialize opens the split's file, seeks to the
 * split start, and hands the stream, start and length to the iterator. nextKeyValue then advances
 * the iterator and caches its current record, which getCurrentKey and getCurrentValue wrap in
 * fresh Writables. Progress comes straight from the iterator, and close releases the stream opened
 * in initialize.
 */
package org.talend.transform.dataflow.spark.input;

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
        // Only FileSplit carries the path, start and length needed below, so any other split type
        // fails here before a stream is opened.
        if (!(split instanceof FileSplit)) {
            throw new IllegalArgumentException("Only compatible with " + FileSplit.class);
        }
        FileSplit fileSplit = (FileSplit) split;
        FileSystem fs = fileSplit.getPath().getFileSystem(context.getConfiguration());
        _filein = fs.open(fileSplit.getPath());
        long splitStart = fileSplit.getStart();
        _filein.seek(splitStart);
        _recordIterator.initialize(_filein, splitStart, fileSplit.getLength());
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        if (_recordIterator.nextRecord()) {
            // The record is cached because getCurrentKey and getCurrentValue read it. Before the
            // first true return it is null, and after a false return it still holds the last
            // record.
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
        BytesWritable bw = new BytesWritable();
        // Only the first getLen() bytes of the record's array are taken, and each call builds a
        // new BytesWritable.
        bw.set(_currentRecord.getValue(), 0, _currentRecord.getLen());
        return bw;
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
        return _recordIterator.getProgress();
    }

    @Override
    public void close() throws IOException {
        // _filein is still null if initialize never ran or failed before opening the file.
        if (_filein != null) {
            _filein.close();
        }
    }

}
