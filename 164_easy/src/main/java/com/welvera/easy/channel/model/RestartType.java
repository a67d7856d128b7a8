/*
 * Restart priority with a fixed integer code (NONE 0, LOW_PRIORITY 1, HIGH_PRIORITY 2) and a
 * lookup from that code back to the constant.
 */
package com.welvera.easy.channel.model;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum RestartType implements EnumWithIntValue
{
	NONE(0),
	/**
	 * LOW Priority
	 */
	LOW_PRIORITY(1),
	/**
	 * High Priority
	 */
	HIGH_PRIORITY(2);

	private int intValue;

	/**
	 * Cached once because values() returns a fresh array copy on every call.
	 */
	private static final RestartType enumValueArray[] = values();


	private RestartType(final int i)
	{
		this.intValue = i;
	}

	@Override
	public int getIntValue()
	{
		return this.intValue;
	}

	public static RestartType getEnum(final int value)
	{
		// Linear scan; a code with no constant, such as 5, returns null rather than throwing.
		for( final RestartType armState : enumValueArray)
		{
			if(armState.intValue == value)
			{
				return armState;
			}
		}
		return null;
	}

}
