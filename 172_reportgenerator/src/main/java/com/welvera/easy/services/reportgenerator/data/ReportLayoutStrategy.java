package com.welvera.easy.services.reportgenerator.data;

/**
 * The order in which a report lists its products or channels, as named in the report
 * description ("none", "topology", "usage", "reference").
 */
public enum ReportLayoutStrategy {
	NONE("none"),
	TOPOLOGY("topology"),
	USAGE("usage"),
	REFERENCE("reference");

	private final String value;

	private ReportLayoutStrategy(String value) {
		this.value = value;
	}

	/** @return the name used in the report description */
	public String getValue() {
		return value;
	}

	/**
	 * @param value a name used in the report description (case is ignored)
	 * @return its strategy, or null when the name is unknown
	 */
	public static ReportLayoutStrategy getEnum(String value) {
		for (ReportLayoutStrategy strategy : values()) {
			// Matching ignores case, so "Topology" finds TOPOLOGY. A null name matches nothing,
			// because equalsIgnoreCase(null) is false.
			if (strategy.value.equalsIgnoreCase(value)) {
				return strategy;
			}
		}
		// An unknown or null name gives null, not NONE, so callers must check for it.
		return null;
	}
}
