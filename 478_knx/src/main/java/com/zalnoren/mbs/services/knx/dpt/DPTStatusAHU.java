package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents the DPT (Datapoint Type)
 * AHU Status (21.106 - datapoint type length = 1 octet, 
 * 1 - fault = bit 0h
 * 2 - fanActive = bit 1h
 * 3 - heat = bit 2h
 * 4 - cool = bit 3h
 * 
 * The KNX types supported by this DPT are:
 * "fault" - boolean
 * "fanActive" - boolean
 * "heat" - boolean
 * "cool" - boolean
 * 
 */
public class DPTStatusAHU extends AbstractDPT
{		
	/**
	 * Minor 0x6A is 106, matching 21.106.
	 */
	public static final int DPT_STATUS_AHU_MINOR = 0x6A;

	/**
	* Constructs an instance of this class to represent the passed parameters.
	* @param fault the boolean value for the 'fault' property of the DPT
	* @param fanActive the boolean value for the 'fanActive' property of the DPT
	* @param heat the heat property of the DPT
	* @param cool the cool property of the DPT
	*/
	public DPTStatusAHU(boolean fault,
						boolean fanActive,
						boolean heat,
						boolean cool)
	{
		super(21, DPT_STATUS_AHU_MINOR);
		// All four flags share this one byte, in bits 0-3; bits 4-7 are never set by this class.
		pduData = new byte[1];
		setFault(fault);
		setFanActive(fanActive);
		setHeat(heat);
		setCool(cool);
	}
	
	/**
	* Constructs an DPTStatusAHU instance parsing the specified PDU.
	* @param pdu the pdu data to parse
	* @exception DPTException if input has insufficient data
	*/
	public DPTStatusAHU(byte[] pdu) throws DPTException
	{
		super(pdu, 21, DPT_STATUS_AHU_MINOR);
	}

	/**
	* @return the PDU bits length as defined by the DPT specification
	*/
	public int getPDUBitsLength()
	{
		return 8;
	}
		
	/**
	* Sets the value of the 'fault' property of this DPT
	* @param fault the boolean value to set
	*/
	public void setFault(boolean fault)
	{
		// setBit replaces only bit 0, so the other flags already in the byte are kept.
		pduData[0] = setBit(pduData[0],0,fault);
	}
	
	/**
	* Sets the value of the 'fanActive' property of this DPT
	* @param fanActive the boolean value to set
	*/
	public void setFanActive(boolean fanActive)
	{
		pduData[0] = setBit(pduData[0],1,fanActive);
	}

	/**
	* Sets the value of the 'heat' property of this DPT
	* @param heat the boolean value to set
	*/
	public void setHeat(boolean heat)
	{
		pduData[0] = setBit(pduData[0],2,heat);
	}
	
	/**
	* Sets the value of the 'cool' property of this DPT
	* @param cool the boolean value to set
	*/
	public void setCool(boolean cool)
	{
		pduData[0] = setBit(pduData[0],3,cool);
	}
	
	/**
	* Returns the value of the 'fault' property of this DPT
	* @return the value of the property
	*/
	public boolean isFault()
	{
		// Reads bit 0 regardless of the other bits, so unknown bits in a parsed PDU do not affect
		// the result.
		return isBitSet(pduData[0], 0);
	}
	
	/**
	* Returns the value of the 'fanActive' property of this DPT
	* @return the value of the property
	*/
	public boolean isFanActive()
	{
		return isBitSet(pduData[0], 1);
	}
	
	/**
	* Returns the value of the 'heat' property of this DPT
	* @return the value of the property
	*/
	public boolean isHeat()
	{
		return isBitSet(pduData[0], 2);
	}
	
	/**
	* Returns the value of the 'cool' property of this DPT
	* @return value of the property
	*/
	public boolean isCool()
	{
		return isBitSet(pduData[0], 3);
	}
	
	/**
	* Returns a textual representation of this DPT
	* @return textual representation of the DPT
	*/
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTStatusAHU (");
		toStringCommon(sb)
		.append("fault = ").append(isFault()).append(", ")
		.append("fanActive = ").append(isFanActive()).append(", ")
		.append("heat = ").append(isHeat()).append(", ")
		.append("cool = ").append(isCool());
		sb.append(')');
		return sb.toString();
	}
}
