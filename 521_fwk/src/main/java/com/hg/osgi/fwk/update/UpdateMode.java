package com.hg.osgi.fwk.update;

/**
 * How updates are installed: only when the user asks, or automatically once downloaded.
 */
public enum UpdateMode {

	/** Updates are installed when the user launches them. */
	MANUAL(0),

	/** Updates are installed automatically. */
	AUTOMATIC(1);

	private final int intValue;

	UpdateMode(final int intValue) {
		this.intValue = intValue;
	}

	/**
	 * @return the int value of the mode
	 */
	public int getIntValue() {
		return intValue;
	}

	/**
	 * @param intValue the int value
	 * @return the mode with that int value, or null when none has it
	 */
	public static UpdateMode getEnum(final int intValue) {
		// Linear search over the constants. Any value other than 0 or 1 gives null, so callers
		// must check for null.
		for (UpdateMode mode : values()) {
			if (mode.intValue == intValue) {
				return mode;
			}
		}
		return null;
	}
}
