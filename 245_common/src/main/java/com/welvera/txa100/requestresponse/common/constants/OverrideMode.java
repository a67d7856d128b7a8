package com.welvera.txa100.requestresponse.common.constants;

/**
 * How requests are overridden. The value is parsed from text with get().
 */
public enum OverrideMode {
	
	/**
	 * direct override mode.
	 */
	DIRECT,
	
	/**
	 * Batch override mode.
	 */
	BATCH; 
	
	/**
	 * Retrieve override mode from its string value.
	 * 
	 * @param overrideMode String
	 * 
	 * @return override mode, or null if none matches
	 */
	public static OverrideMode get(String overrideMode) {
		// The match is exact and case-sensitive against the constant names: "DIRECT" matches, but
		// "Direct" (PROPERTY_MODE_DIRECT_VALUE) does not.
		for (OverrideMode mode : OverrideMode.values()) {
			if(mode.name().equals(overrideMode)) {
				return mode;
			}
		}
		// Returned for a null, unknown or wrongly cased string. Callers must check for null
		// instead of expecting an exception.
		return null;
	}

}
