/*
 * Lists the actions that answer a coupler conflict, each with a fixed integer code from
 * getIntValue.
 */
package com.welvera.txa100.easy.coupler;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum CouplerConflictActionEnum implements EnumWithIntValue {
	IGNORE		(0),
	REPLACE		(1),
	NEW			(2),
	RELEARN		(3);
	
	/**
	 * Set by the constructor, so reordering the constants leaves these codes unchanged.
	 */
	private int intValue;
	
	CouplerConflictActionEnum(int intValue)
	{
		this.intValue = intValue;
	}
	
	public int getIntValue()
	{
		return intValue;
	}
}
