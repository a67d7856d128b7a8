package com.welvera.domovea.devices.enums;

public enum HotWaterModeEnum
{	

	AUTO(0), 

	I(1), 

	O(2);

	/**
	 * Mode value as sent on the bus.
	 */
	private final int modeValue;	

	private HotWaterModeEnum(int pModeValue)
	{
		this.modeValue = pModeValue;
	}	

	public int getMode()
	{
		return this.modeValue;
	}

	public boolean equalsMode(int pModeValue)
	{
		return this.modeValue == pModeValue;
	}


	public static HotWaterModeEnum getModeFromInt(int pValue)
	{
		HotWaterModeEnum result;
		switch(pValue)
		{
		case 1:
			result = HotWaterModeEnum.I;
			break;
		case 2:
			result = HotWaterModeEnum.O;
			break;
		// Any value other than 1 or 2, for example 7 or -1, falls through to AUTO, so decoding
		// never returns null.
		case 0:
		default: 
			result = HotWaterModeEnum.AUTO;
		}
		return result; 		
	}	
}
