/*
 * Link states, each with a fixed integer from 0 to 6; Link defaults to OK and persists the name.
 */
package com.welvera.easy.link.model;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum LinkState implements EnumWithIntValue{
	ERROR(0), INIT(1), OK(2), DOWNLOADING(3), ADDRESSING(4), VALIDATED(5), UPDATING(6);

	private int intValue;
	
	private LinkState(int intValue){
		this.intValue = intValue;
	}
	
	public int getIntValue(){
		return intValue;
	}
}
