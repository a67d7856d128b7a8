package com.hg.osgi.fwk.update;

/**
 * How the last update ended; the name is also the last segment of the update event topic.
 */
public enum UpdateStatus {

	/** The update was installed. */
	DONE(0),

	/** The update failed. */
	FAILED(1),

	/** The update was cancelled. */
	CANCELED(2);

	/**
	 * Int code of the status, 0 to 2 in declaration order.
	 */
	private final int intValue;

	UpdateStatus(final int intValue) {
		this.intValue = intValue;
	}

	/**
	 * @return the int value of the status
	 */
	public int getIntValue() {
		return intValue;
	}
}
