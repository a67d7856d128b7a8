package com.hg.osgi.fwk.services.inputsoutputs;

/**
 * The positions of the front switch: offline (the switch file reads 0) or online.
 */
public enum FrontSwitchState {

	/** The gateway is kept offline. */
	OFFLINE(0),

	/** The gateway may go online. */
	ONLINE(1);

	/**
	 * The number of the switch file: 0 for OFFLINE, 1 for ONLINE.
	 */
	private final int intValue;

	FrontSwitchState(final int intValue) {
		this.intValue = intValue;
	}

	/**
	 * @return the int value of the state
	 */
	public int getIntValue() {
		return intValue;
	}
}
