/*
 * Lists the results a coupler discovery can report, each with a fixed integer code returned by
 * getIntValue.
 */
package com.welvera.txa100.easy.coupler;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum CouplerConflictCauseEnum  implements EnumWithIntValue {
	
	CONF_WITH_USED_COUPLER				(0),
	CONF_WITH_NO_COUPLER				(1),
	NO_CONF_WITH_USED_COUPLER			(2),
	COUPLER_FOUND						(3),
	NO_CONF_WITH_NO_COUPLER 			(4),
	CONF_WITH_MORE_THAN_ONE_COUPLER 	(5),
	NO_CONF_WITH_EMPTY_COUPLER			(6),
	IGNORED								(7);
	
	/**
	 * The codes run from 0 to 7 in declaration order and do not depend on the ordinal.
	 */
	private int intValue;
	
	CouplerConflictCauseEnum(int intValue)
	{
		this.intValue = intValue;
	}
	
	public int getIntValue()
	{
		return intValue;
	}
}
