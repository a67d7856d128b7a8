/*
 * Lists the error codes an export can end with, each tied to a fixed integer so that it can be
 * stored as a number and mapped back.
 */
package com.welvera.knxng.services.easyexport;

public enum ExportError
{
	NONE(0),
	UNKNOWNERROR(1),
	UNKNOWNCHANNEL(2),
	MAXDEVICESREACHED(3),
	MAXGROUPSREACHED(4),
	ALREADY_PENDING(5),
	BAD_XML(6);

	private int m_IntValue;

	ExportError(int p_IntValue)
	{
		this.m_IntValue = p_IntValue;
	}

	public int getIntValue()
	{
		return m_IntValue;
	}

	/**
	 * Searches values() in order; an integer matching no constant, for example 9, yields NONE
	 * rather than null or an exception.
	 */
	public static ExportError getEnum(int iValue)
	{
		ExportError oEventEnum;
		ExportError[] oEvents = ExportError.values();
		int iNumEvents = oEvents.length;
		for(int iCurEvent = 0; iCurEvent < iNumEvents; iCurEvent++)
		{
			oEventEnum = oEvents[iCurEvent];
			if (oEventEnum.getIntValue() == iValue)
			{
				return oEventEnum;
			}
		}
		return ExportError.NONE;
	}

}
