package com.hg.osgi.fwk.services.inputsoutputs;

/**
 * What a front LED shows: power, bus traffic, the two Ethernet ports, or the WAN (remote access).
 */
public enum LedFunction {

	/** Power. */
	POWER(0),

	/** Bus traffic. */
	TRAFFIC(1),

	/** First Ethernet port. */
	ETHERNET1(2),

	/** Second Ethernet port. */
	ETHERNET2(3),

	/** WAN / remote access. */
	WAN(4);

	private final int intValue;

	LedFunction(final int intValue) {
		this.intValue = intValue;
	}

	/**
	 * @return the int value (the LED's id)
	 */
	public int getIntValue() {
		return intValue;
	}

	/**
	 * @param intValue the int value
	 * @return the function with that int value, or null when none has it
	 */
	public static LedFunction getEnum(final int intValue) {
		// An id outside 0 to 4 gives null rather than an exception, so a caller has to test for
		// null before using the function.
		for (LedFunction function : values()) {
			if (function.intValue == intValue) {
				return function;
			}
		}
		return null;
	}
}
