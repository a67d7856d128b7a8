/*
 * Lists the states of a downloader, each with an integer code returned by getIntValue.
 */
package com.welvera.txa100.requestresponse.common.entity;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum DownloaderState implements EnumWithIntValue{
	IDLE(0),
	DOWNLOADING(1),
	CANCELED(2);

	private int intValue;

	/**
	 * Codes run from 0 to 2 in declaration order.
	 */
	private DownloaderState(int intValue) {
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return intValue;
	}
}
