/*
 * Handles a record whose transformation failed. When a reject handler is given, it receives the
 * record and a message built from the record description and the exception message. Otherwise
 * handleException rethrows as IOException under die-on-error, or logs a possibly truncated
 * message, writes the raw record bytes to the configured reject file path if there is one, and
 * returns an empty list. The Hadoop configuration is taken lazily from the broadcast in the
 * runtime configuration, and the choice between appending and a separate suffixed file is made
 * once per instance and cached.
 */
package org.talend.transform.dataflow.hadoop.transform;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.spark.broadcast.Broadcast;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.dataflow.Messages;
import org.talend.transform.dataflow.hadoop.reject.OutputRejectHandler;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;

import scala.Tuple2;

public class HadoopTransformErrorHandler<K,V> implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Builds the reject-file suffix for Avro records, which have no offset.
     */
    private static final DateTimeFormatter DT_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmssSSS");
    
    private static final Logger LOG = LoggerFactory.getLogger(HadoopTransformErrorHandler.class);

    /**
     * Exception messages longer than this are cut, unless debug logging is enabled.
     */
    public static final int MAX_ERROR_MESSAGE_LEN = 2048;
    
    private final RuntimeExecConfiguration _runtimeEngineConfig;
    
    /**
     * Transient, so after deserialization it is null again and getHadoopConfig reloads it from the
     * broadcast.
     */
    private transient org.apache.hadoop.conf.Configuration _hadoopConfig = null;
    
    /**
     * Null means not yet decided; getRejectFile sets it on its first call.
     */
    private transient Boolean _appendMode;
    
    public HadoopTransformErrorHandler(RuntimeExecConfiguration runtimeEngineConfig) {
        this._runtimeEngineConfig = runtimeEngineConfig;
    }
        
    public ArrayList<Tuple2<K, V>> handleError(GenericRecord tRec, Exception e) throws IOException {
        // The record's string form is used both in the message and, as UTF-8 bytes, as the reject
        // file content.
        String rawStr = tRec.toString();
        String errorMsg = Messages.getMessage("HadoopTransformErrorHandler.failedAvro", 
                rawStr,
                tRec.getSchema());
        
        return handleException(errorMsg, e, rawStr.getBytes("UTF-8"), getTimestampSuffix());
    }
    
    public Collection<Tuple2<K, V>> handleError(final OutputRejectHandler<K, V> rejectHandler, GenericRecord tRec, Exception e) throws IOException {
        if (rejectHandler == null) {
            return handleError(tRec, e);
        }
        // The message is the record description, a newline and e.getMessage(); string
        // concatenation turns a null exception message into "null".
        return rejectHandler.process(tRec, getTimestamp(),
                Messages.getMessage("HadoopTransformErrorHandler.failedAvro", 
                        tRec.toString(),
                        tRec.getSchema())
                + "\n"
                + e.getMessage());
    }

    public ArrayList<Tuple2<K, V>> handleError(long start, BytesWritable tRec, Exception e) throws IOException {        
        String errorMsg = Messages.getMessage("HadoopTransformErrorHandler.failedBytes", 
                start,
                tRec.getLength());
        // copyBytes copies only the valid getLength() bytes. The suffix is start and length joined
        // by an underscore, so start 1024 and length 300 give "1024_300".
        return handleException(errorMsg, e, tRec.copyBytes(), getOffsetSuffix(start, tRec.getLength()));
    }
    
    public Collection<Tuple2<K, V>> handleError(final OutputRejectHandler rejectHandler, long start, BytesWritable tRec, Exception e) throws IOException {
        if (rejectHandler == null) {
            return handleError(start, tRec, e);
        }
        return rejectHandler.process(tRec, start,
                Messages.getMessage("HadoopTransformErrorHandler.failedBytes", 
                        start,
                        tRec.getLength())
                + "\n"
                + e.getMessage());
    }

    private ArrayList<Tuple2<K, V>> handleException(String message , Exception e, final byte[] data, final String suffix) throws IOException {
        // Pass the exception upward?
        if (_runtimeEngineConfig.isDieOnError()) {
            throw new IOException(message, e);
        }
        
        // Log the error
        String exceptionMessage = getExceptionMessage(e);
        
        // For example, a 5000-character message is logged as its first 2048 characters followed by
        // "..." unless debug is enabled.
        if (!LOG.isDebugEnabled() && exceptionMessage.length() > MAX_ERROR_MESSAGE_LEN) {
            exceptionMessage = exceptionMessage.substring(0, MAX_ERROR_MESSAGE_LEN) + "...";
        }
        
        LOG.error(message 
                + '\n'
                + exceptionMessage
                + '\n'
                + Messages.getMessage("HadoopTransformErrorHandler.dieOnErrorActive"));
                
        String rejectFilePath = _runtimeEngineConfig.getRejectFilePath();
        // With no reject path the failure is only logged. getHadoopConfig is called first, so a
        // missing broadcast configuration throws IOException out of this method.
        if (rejectFilePath != null) {
            // Also store the reject in the designated location
            storeReject(getHadoopConfig(), rejectFilePath, suffix, data);
        }
        
        // An empty list means the failed record contributes no output.
        return new ArrayList<>();
    }

    /**
     * Walks the cause chain to the first non-null message, and falls back to the class's simple
     * name. A wrapper with a null message whose cause says "bad input" yields "bad input".
     */
    private String getExceptionMessage(Throwable e) {
        if (e.getMessage() != null) {
            return e.getMessage();
        }
        
        if (e.getCause() != null) {
            return getExceptionMessage(e.getCause());
        }
        
        return e.getClass().getSimpleName();
    }
    
    private org.apache.hadoop.conf.Configuration getHadoopConfig() throws IOException {
        if (_hadoopConfig != null) {
            return _hadoopConfig;
        }
        
        final Broadcast<SerializableHadoopConfiguration> bConf = _runtimeEngineConfig.getBroadcastHadoopConfig();
        if (bConf == null) {
            throw new IOException(Messages.getMessage("HadoopTransformErrorHandler.hadoopConfigUnavailable"));
        }
        _hadoopConfig = bConf.getValue().getConfiguration();
        return _hadoopConfig;
    }
    
    private long getTimestamp() {
        return System.currentTimeMillis();
    }
    
    private String getTimestampSuffix() {
        return LocalDateTime.now().format(DT_FORMATTER);
    }

    private String getOffsetSuffix(long start, int length) {
        return String.format("%d_%d", start, length);
    }
    
    private void storeReject(Configuration hadoopConfig, String rejectFilePath, String suffix, byte[] data) {

        RejectFile file = null;
        try {
            file = getRejectFile(hadoopConfig, rejectFilePath, suffix);
            // The success message is logged at error level, like the failure before it.
            file.write(data);
            
            LOG.error(Messages.getMessage("HadoopTransformErrorHandler.storeRejectSuccess", file));
        } catch (IOException e) {
            // store in reject file aborted
            logError(rejectFilePath, e);
        } finally {
            // Close runs even after a failed write, and a failure there is logged too.
            if (file != null) {
               try {
                file.close();
            } catch (IOException e) {
                logError(file.toString(), e);
            }
            }
        }
    }
    
    private RejectFile getRejectFile(org.apache.hadoop.conf.Configuration hadoopConfig, 
            String rejectFilePath,
            String suffix) throws IOException {
        
        Path hdfsPath = new Path(rejectFilePath);
        FileSystem fs = hdfsPath.getFileSystem(hadoopConfig);
        // The first call decides the mode. It is set to true before trying an append, so a
        // successful open keeps it true, while any exception sets it to false and the code falls
        // through to a suffixed separate file. Later calls reuse the decision, and an append
        // failure on those calls reaches storeReject as an IOException.
        if (_appendMode == null) {
            if (!_runtimeEngineConfig.isRejectDisableAppend()) {
                // try to open in append mode
                try {
                    _appendMode = true;
                    return RejectFile.forAppend(fs, hdfsPath);
                } catch (Exception e) {
                    // append failed, fallback to file with suffix
                    _appendMode = false;
                }
            } else {
                // append disabled by configuration
                _appendMode = false;
            }
        }
        
        return _appendMode ? RejectFile.forAppend(fs, hdfsPath) : RejectFile.forSeparate(fs, hdfsPath, suffix);
    }
    
    /**
     * Package-private; used for both write and close failures.
     */
    void logError(String rejectFilePath, Throwable e) {
        LOG.error(Messages.getMessage("HadoopTransformErrorHandler.failedToStoreReject",
                rejectFilePath),
                e);
    }


}
