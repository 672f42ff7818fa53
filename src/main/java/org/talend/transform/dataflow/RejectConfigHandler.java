package org.talend.transform.dataflow;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.talend.transform.dataflow.hadoop.transform.SerializableHadoopConfiguration;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;

public class RejectConfigHandler {

	public static final String CONTEXT_REJECT_FILE_PATH = "context.talend_transform_reject_file_path";
	public static final String SYSTEM_REJECT_FILE_PATH = "talend.transform.reject.file.path";
	public static final String SYSTEM_REJECT_DISABLE_APPEND = "talend.transform.reject.disable.append";

	/**
	 * Retrieves the different configuration properties such as reject file path
	 * and append and sets them to the runtimeEngineConfig
	 * 
	 * @param sparkCtx
	 * @param runtimeEngineConfig
	 */
	public static void setRejectConfig(JavaSparkContext sparkCtx,
			RuntimeExecConfiguration runtimeEngineConfig) {

		Configuration hadoopConfig = sparkCtx.sc().hadoopConfiguration();
		String rejectFilePath = getRejectFilePath(hadoopConfig,
				runtimeEngineConfig);

		// Without a reject path nothing is broadcast and the runtime config is left untouched.
		if (rejectFilePath == null)
			return;

		// load Hadoop config properties to executors
		Broadcast<SerializableHadoopConfiguration> bConf = sparkCtx
				.broadcast(new SerializableHadoopConfiguration(hadoopConfig));

		// The Hadoop configuration is broadcast only when a reject path exists.
		runtimeEngineConfig.setBroadcastHadoopConfig(bConf);
		runtimeEngineConfig.setRejectFilePath(rejectFilePath);

		// Appending stays on unless the Hadoop configuration sets this key to true.
		runtimeEngineConfig.setRejectDisableAppend(hadoopConfig.getBoolean(
				SYSTEM_REJECT_DISABLE_APPEND, false));
	}

	/**
	 * Retrieves the reject file path in the following order:
	 * "talend.transform.reject.file.path" system property, then context
	 * variable; finally nothing if all of them has not been set
	 * 
	 * @param hadoopConfig
	 * @param runtimeEngineConfig
	 * @return reject file path if set else null
	 */
	private static String getRejectFilePath(Configuration hadoopConfig,
			RuntimeExecConfiguration runtimeEngineConfig) {

		// The Hadoop configuration key wins over the execution property. The cast expects the
		// execution property to hold a String, which the builders store.
		String rejectFilePath = hadoopConfig.get(SYSTEM_REJECT_FILE_PATH);
		if (rejectFilePath == null)
			rejectFilePath = (String) runtimeEngineConfig
					.getExecutionProperties().get(CONTEXT_REJECT_FILE_PATH);
		return rejectFilePath;
	}
}
