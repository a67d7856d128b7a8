/*
 * Lists the states a downloadable item can be in, each with a fixed integer code returned by
 * getIntValue.
 */
package com.welvera.txa100.requestresponse.common.entity;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum DownloadItemState implements EnumWithIntValue{
	IDLE(0),
	DOWNLOADING(1),
	CANCELED(2),
	ERROR(3),
	WAITING(4),
	DONE(5);

	private int intValue;

	/**
	 * Codes run from 0 to 5 in declaration order.
	 */
	private DownloadItemState(int intValue) {
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return intValue;
	}
}
