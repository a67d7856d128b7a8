package com.hg.osgi.fwk.services.inputsoutputs;

/**
 * The colours a front LED can show: green, red, or orange (both physical LEDs lit).
 */
public enum LedColor {

	/** Green. */
	GREEN(0),

	/** Red. */
	RED(1),

	/** Orange: the green and the red LED lit together. */
	ORANGE(2);

	private final int intValue;

	LedColor(final int intValue) {
		this.intValue = intValue;
	}

	/**
	 * @return the int value of the colour
	 */
	public int getIntValue() {
		return intValue;
	}

	/**
	 * @param intValue the int value
	 * @return the colour with that int value, or null when none has it
	 */
	public static LedColor getEnum(final int intValue) {
		// An unknown value, such as 3 or -1, gives null rather than an exception, so callers must
		// check the result.
		for (LedColor color : values()) {
			if (color.intValue == intValue) {
				return color;
			}
		}
		return null;
	}
}
