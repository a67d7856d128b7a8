/*
 * Channel states, each with the fixed integer that getIntValue returns, from ERROR as 0 up to
 * MASTER_RESET as 4.
 */
package com.welvera.easy.channel.model;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum ChannelState implements EnumWithIntValue {

	ERROR(0),
	
	OK(1),
	
	DOWNLOADING(2),
	
	OFFLINE(3),
	
	MASTER_RESET(4);
	
	private int intValue;
	
	private ChannelState(int intValue) {
		
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return intValue;
	}
	
}
