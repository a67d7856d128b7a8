package com.hg.osgi.fwk.services.inputsoutputs;

/**
 * The positions of the network switch: router (the switch file reads 0) or none.
 */
public enum NetworkSwitchState {

	/** The gateway acts as a router. */
	ROUTER(0),

	/** No router function. */
	NONE(1);

	/**
	 * The value read from the switch file: 0 is ROUTER and 1 is NONE.
	 */
	private final int intValue;

	NetworkSwitchState(final int intValue) {
		this.intValue = intValue;
	}

	/**
	 * @return the int value of the state
	 */
	public int getIntValue() {
		return intValue;
	}
}
