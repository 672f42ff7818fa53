/*
 * Pairs each supported data representation with a display code and resolves a code string back to
 * its constant, throwing IllegalArgumentException for any code that has no match.
 */
package org.talend.transform.dataflow;

public enum Representation {

	XML("XML"), EDI("EDI"), HL7V2("Hl7v2"), FLAT("Flat"), JSON("JSON"), AVRO(
			"AVRO"), COBOL("Cobol"), IDOCS("IDocs"), CSV("CSV");

	private String repCode;

	private Representation(String repCode) {
		setRepCode(repCode);
	}

	public String getRepCode() {
		return this.repCode;
	}

	public void setRepCode(String repCode) {
		this.repCode = repCode;
	}

	/**
	 * Matching is exact and case-sensitive, so "Hl7v2" returns HL7V2 but "HL7V2" throws; a null
	 * code matches nothing and also throws.
	 */
	public static Representation fromRepCode(String repCode) {
		if (XML.repCode.equals(repCode)) {
			return XML;
		} else if (EDI.repCode.equals(repCode)) {
			return EDI;
		} else if (FLAT.repCode.equals(repCode)) {
			return FLAT;
		} else if (JSON.repCode.equals(repCode)) {
			return JSON;
		} else if (AVRO.repCode.equals(repCode)) {
			return AVRO;
		} else if (COBOL.repCode.equals(repCode)) {
			return COBOL;
		} else if (IDOCS.repCode.equals(repCode)) {
			return IDOCS;
		} else if (HL7V2.repCode.equals(repCode)) {
			return HL7V2;
		} else if (CSV.repCode.equals(repCode)) {
			return CSV;
		}

		throw new IllegalArgumentException("Unsupported representation "
				+ repCode);
	}
}
