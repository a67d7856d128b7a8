/*
 * Lists product states, each with an integer code returned by getIntValue.
 */
package com.welvera.txa100.requestresponse.common.entity;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum ProductState implements EnumWithIntValue {
	OK(1),
	DOWNLOADING(2),
	BLACKLISTED(5);

	/**
	 * Codes are 1, 2 and 5, so they differ from ordinal() and cannot be derived from it.
	 */
	private int intValue;

	private ProductState(int intValue) {
		this.intValue = intValue;
	}

	/**
	 * @return the intValue
	 */
	@Override
	public int getIntValue() {
		return intValue;
	}

}
