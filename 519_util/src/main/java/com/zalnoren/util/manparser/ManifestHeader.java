package com.zalnoren.util.manparser;

/**
 * A parsed manifest header value: its comma separated clauses.
 */
public class ManifestHeader {

	private final ManifestClause[] clauses;

	ManifestHeader(ManifestClause[] clauses) {
		// The array is stored and returned as is, so every caller shares the same array.
		this.clauses = clauses;
	}

	/**
	 * @return the clauses in the order of the header value; empty for an empty value
	 */
	public ManifestClause[] getClauses() {
		return clauses;
	}
}
