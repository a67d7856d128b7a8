/*
 * Two processing modes, each tied to a fixed int value, with a lookup from an int back to its
 * mode.
 */
package com.welvera.utils.request;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum RequestProcessingMode implements EnumWithIntValue {
	BATCH(1),
	DIRECT(0);
	
	private int intValue;

	RequestProcessingMode(final int aIntValue) {
		this.intValue = aIntValue;
	}

	public int getIntValue() {
		return intValue;
	}
	
	private static final RequestProcessingMode[] enumValueArray = RequestProcessingMode.values();

	/**
	 * Return the enum corresponding to the integer value, DIRECT if none matches
	 */
	public static RequestProcessingMode getEnum(final int intValue) {
		// Any int matching neither value falls through to DIRECT, so getEnum(7) returns DIRECT,
		// the same as getEnum(0).
		for (final RequestProcessingMode enumCode : enumValueArray) {
			if (enumCode.getIntValue() == intValue) {
				return enumCode;
			}
		}
		return RequestProcessingMode.DIRECT;
	}
	
}
