package org.talend.transform.dataflow.api;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.specific.SpecificRecordBase;
import org.apache.hadoop.io.Text;
import org.apache.spark.storage.StorageLevel;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.dataflow.hadoop.transform.map.HadoopSpecificTextOutputTransformer;

/**
 * Inputs and outputs are keyed by row id. Registering the same id again replaces the earlier data
 * and details.
 */
public abstract class SparkDataTransformBuilder<I, O> extends AbstractSparkDataTransformBuilder {

	private static final String ROW_ID_NONWRAPPED = "root";

	protected String _mapPath;
	protected StorageLevel _storageLevel;
	protected Map<String, RowDetails> _inputRowIdToDetails = new HashMap<String, RowDetails>();
	protected Object _data_i;
	protected Map<String, Object> _multiData_i = new HashMap<String, Object>();
	protected Map<String, RowDetails> _outputRowIdToDetails = new HashMap<String, RowDetails>();

	public SparkDataTransformBuilder<I, O> withComponentId(String componentId) {
		super.applyComponentId(componentId);
		return this;
	}

	public SparkDataTransformBuilder<I, O> withVersion(String version) {
		super.applyVersion(version);
		return this;
	}

	public SparkDataTransformBuilder<I, O> withTransformConfig(String mapPath, StorageLevel storageLevel) {
		_mapPath = mapPath;
		_storageLevel = storageLevel;
		return this;
	}

	/**
	 * This method is deprecated; it registers the data under the "root" row id.
	 * 
	 * @param data_i
	 * @return this builder
	 */
	@Deprecated
	public SparkDataTransformBuilder<I, O> withInputConfig(Object data_i) {
		// Data is registered under "root" with no element path, no schema and a non-payload flag.
		String inputRowId = ROW_ID_NONWRAPPED;
		_inputRowIdToDetails.put(inputRowId, new RowDetails(null, null, false));
		_multiData_i.put(inputRowId, data_i);

		return this;
	}

	/**
	 * For nonreal subloop transformations inputElemPath is null, for real
	 * subloop transformations inputElemPath is mandatory as it is the xml
	 * element that holds the transformation output.
	 * 
	 * @param inputRowId
	 * @param data_i
	 * @return this builder
	 */
	public SparkDataTransformBuilder<I, O> withInputConfig(String inputRowId, Object data_i, boolean isPayloadType) {
		// The data and its details share the same row id key, so both are replaced together on a
		// duplicate id.
		_multiData_i.put(inputRowId, data_i);

		// The element path and schema are left null.
		_inputRowIdToDetails.put(inputRowId, new RowDetails(null, null, isPayloadType));

		return this;
	}

	/**
	 * For nonreal subloop transformations inputElemPath is null, for real
	 * subloop transformations inputElemPath is mandatory as it is the xml
	 * element that holds the transformation output.
	 * 
	 * @param inputRowId
	 * @param inputElemPath
	 * @param data_i
	 * @return this builder
	 */
	public SparkDataTransformBuilder<I, O> withInputConfig(String inputRowId, String inputElemPath, Object data_i,
			String inputSchema, boolean isPayloadType) {
		_multiData_i.put(inputRowId, data_i);

		_inputRowIdToDetails.put(inputRowId, new RowDetails(inputElemPath, inputSchema, isPayloadType));

		return this;
	}

	/**
	 * For nonreal subloop transformations outputElemPath is null, for real
	 * subloop transformations outputElemPath is mandatory as it gives the xml
	 * element name that holds the transformation result.
	 * 
	 * outputRowId is used by the framework to access the map file that contains
	 * the map xmls.
	 * 
	 * @param outputRowId
	 * @param outputElemPath
	 * @param outputSchema
	 * @return this builder
	 */
	public SparkDataTransformBuilder<I, O> withOutputConfig(String outputRowId, String outputElemPath,
			String outputSchema) {
		// The payload type defaults to false.
		return this.withOutputConfig(outputRowId, outputElemPath, outputSchema, false);
	}

	/**
	 * For nonreal subloop transformations outputElemPath is null, for real
	 * subloop transformations outputElemPath is mandatory as it gives the xml
	 * element name that holds the transformation result.
	 * 
	 * outputRowId is used by the framework to access the map file that contains
	 * the map xmls.
	 * 
	 * @param outputRowId
	 * @param outputElemPath
	 * @param outputSchema
	 * @param isPayloadType
	 * @return this builder
	 */
	public SparkDataTransformBuilder<I, O> withOutputConfig(String outputRowId, String outputElemPath,
			String outputSchema, boolean isPayloadType) {
		// The output row id is also stored as the filter key. The folder path stays null and the
		// row type is MAIN.
		_outputRowIdToDetails.put(outputRowId, new RowDetails(outputElemPath, outputSchema, null, isPayloadType,
				outputRowId, RowDetails.RowType.MAIN));

		return this;
	}

	/**
	 * For nonreal subloop transformations outputElemPath is null, for real
	 * subloop transformations outputElemPath is mandatory as it gives the xml
	 * element name that holds the transformation result.
	 * 
	 * outputRowId is used by the framework to access the map file that contains
	 * the map xmls.
	 * 
	 * @param outputRowId
	 * @param outputElemPath
	 * @param outputSchema
	 * @param isPayloadType
	 * @param rowType
	 *            main or reject
	 * @return this builder
	 */
	public SparkDataTransformBuilder<I, O> withOutputConfig(String outputRowId, String outputElemPath,
			String outputSchema, boolean isPayloadType, RowDetails.RowType rowType) {
		// The output row id doubles as the filter key, as in the MAIN overload, while the caller
		// picks MAIN or REJECT.
		_outputRowIdToDetails.put(outputRowId, new RowDetails(outputElemPath, outputSchema, null, isPayloadType,
				outputRowId, rowType));

		return this;
	}

	protected HadoopSpecificTextOutputTransformer<SpecificRecordBase, Text> createTransformer() {
		return new HadoopSpecificTextOutputTransformer<SpecificRecordBase, Text>(getRuntimeEngineConfig(),
				this.getComponentId(), this.getVersion(), this._mapPath, this._inputRowIdToDetails,
				this._outputRowIdToDetails);
	}
}
