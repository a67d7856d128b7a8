package com.hg.osgi.fwk.services.inputsoutputs;

/**
 * The states of a LED: off, on, or blinking.
 */
public enum LedState {

	/** Off. */
	OFF(0),

	/** On. */
	ON(1),

	/** Blinking. */
	BLINKING(2);

	private final int intValue;

	LedState(final int intValue) {
		this.intValue = intValue;
	}

	/**
	 * @return the int value of the state
	 */
	public int getIntValue() {
		return intValue;
	}

	/**
	 * @param intValue the int value
	 * @return the state with that int value, or null when none has it
	 */
	public static LedState getEnum(final int intValue) {
		// An unknown value, such as 3, gives null rather than an exception.
		for (LedState state : values()) {
			if (state.intValue == intValue) {
				return state;
			}
		}
		return null;
	}
}
