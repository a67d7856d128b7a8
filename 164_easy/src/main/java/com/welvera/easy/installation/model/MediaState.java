package com.welvera.easy.installation.model;

/**
 * Possible media states.
 */
public enum MediaState {
	
	/** Media device is disconnected. */
	DISCONNECTED(0),
	/** Media device is connected. */
	CONNECTED(1),
	/** Media device is busy. */
	BUSY(2);
	
	// Integer representation.
	private int intValue;

	/**
	 * The integer values are looked up by fromIntValue, so they must stay unique.
	 */
	private MediaState(final int intValue) {
		this.intValue = intValue;
	}

	/**
	 * Gets integer value of the state.
	 * @return Integer value.
	 */
	public int getIntValue() {
		return this.intValue;
	}
	
	/**
	 * Gets a MediaState number from its int representation. 
	 * @param from Int representation.
	 * @return Instance of MediaState
	 */
	public static MediaState fromIntValue(final int from) {
		for(MediaState e : values()) {
			if (e.getIntValue() == from) {
				return e;
			}
		}
		
		return null;
	} 
}
