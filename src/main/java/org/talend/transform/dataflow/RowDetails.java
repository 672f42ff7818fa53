package org.talend.transform.dataflow;

import java.io.Serializable;

public class RowDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	// used to read input from the TDM row
	// and to give a name to the tXMLMap xmlElement passed in the tXMLMap
	public String _elementPath;

	// used to determine the folder to output the data
	public String _folderPath;

	// for input, used by tXMLMap to know whether it is structured or non
	// structured data
	// for output, used by mapper to know whether to output structured or non
	// structured data
	public boolean _payloadType;

	// used to set the XML Root in output of output element
	public String _schemaString;

	// if true, map as binary
	public boolean _isBinaryType;

	// key of the filter used to filter out data (Xmlmap ROWID) that need to be
	// send to one output, for input there is only one single filter null is
	// also accepted as single filter; it means that every data is filtered in
	public String _filterKey;

	// this field is only used for CSV split.
	public RowType _type;

	/**
	 * The type of link in CSV Split: main or reject
	 * 
	 */
	public static enum RowType {

		MAIN,
		REJECT;
		
		/**
		 * An ordinal at or past the number of values falls back to MAIN, and a negative one
		 * throws. For example, get(1) is REJECT and get(5) is MAIN.
		 */
		public static RowType get(int ordinal) {
			RowType[] values = RowType.values();
			if( ordinal >=values.length){
				return MAIN;
			}
			return values[ordinal];
		}
	}

	public RowDetails(String elementPath, String schemaString,
			boolean payloadType) {
		_elementPath = elementPath;
		_schemaString = schemaString;
		_payloadType = payloadType;
		_type = RowType.MAIN;
	}

	/**
	 * This always sets payload type to true and schema to null. The binary flag is set after
	 * delegating, because the target constructor has no such parameter.
	 */
	public RowDetails(String elementPath, String folderPath, String filterKey,
			boolean binaryType) {
		this(elementPath, null, folderPath, true, filterKey, RowType.MAIN);
		_isBinaryType = binaryType;
	}

	/**
	 * The three-argument constructor sets _type to MAIN, and this constructor overwrites it
	 * afterwards.
	 */
	public RowDetails(String elementPath, String schemaString,
			String folderPath, boolean payloadType, String filterKey,
			RowType rowType) {
		this(elementPath, schemaString, payloadType);
		_folderPath = folderPath;
		_filterKey = filterKey;
		_type = rowType;
	}

	/**
	 * This has the same effect as the four-argument binary constructor, but takes an explicit row
	 * type.
	 */
	public RowDetails(String elementPath, String folderPath, String filterKey,
			boolean binaryType, RowType rowType) {
		this(elementPath, null, true);
		_folderPath = folderPath;
		_filterKey = filterKey;
		_isBinaryType = binaryType;
		_type = rowType;

	}
}
