package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents the DPT (Datapoint Type)
 * Actuator Status (207.105 - datapoint type length = 2 octets, 
 * 1 - actPos value range = 0x00h to 0x64h
 * 2 - failure = bit 0h
 * 3 - manualOverride = bit 1h
 * 4 - calibrationMode = bit 2h
 * 5 - valveKick = bit 3h
 * The KNX types supported by this DPT are:
 * "actPos" - unsigned byte
 * "failure","manualOverride","calibrationMode", "valveKick" - boolean
 * 
 */
public class DPTStatusAct extends AbstractDPT
{
	/**
	 * Minor 0x69 is 105, matching 207.105.
	 */
	public static final int DPT_STATUS_ACT_MINOR = 0x69;
	
	/**
	* Constructs an instance of this class to represent the passed parameters.
	* @param actPos the actPos property of the DPT
	* @param failure the boolean value of 'failure' property 
	* @param manualOverride the boolean value of the 'manualOverride' property
	* @param calibrationMode the boolean value of the 'calibrationMode' property
	* @param valveKick the boolean value of the 'valveKick' property
	*/
	public DPTStatusAct(int actPos, 
						boolean failure,
						boolean manualOverride,
						boolean calibrationMode,
						boolean valveKick)
	{
		super(207, DPT_STATUS_ACT_MINOR);
		// Byte 0 holds actPos; byte 1 holds the failure, manualOverride, calibrationMode and
		// valveKick flags in bits 0-3.
		pduData = new byte[2];
		setActPos(actPos);
		setFailure(failure);
		setManualOverride(manualOverride);
		setCalibrationMode(calibrationMode);
		setValveKick(valveKick);
	}
	
	/**
	* Constructs an DPTStatusAct instance parsing the specified PDU.
	* @param pdu the pdu data to parse
	* @exception DPTException if input has insufficient data
	*/
	public DPTStatusAct(byte[] pdu) throws DPTException
	{
		super(pdu, 207, DPT_STATUS_ACT_MINOR);
	}

	/**
	* @return the PDU bits length as defined by the DPT specification
	*/
	public int getPDUBitsLength()
	{
		return 16;
	}
		
	/**
	* Sets the 'actPos' property of this DPT
	* @param actPos the value of the property
	* @throws IllegalArgumentException if the parameter is out of bounds
	*/
	public void setActPos(int actPos)
	{
		// Upper bound 0x64 is 100; values outside 0-100 throw before byte 0 is written.
		assertRange(0, 0x64, actPos);
		pduData[0] = (byte)(actPos & 0xFF);
	}
	
	/**
	* Sets the value of the 'failure' property of this DPT
	* @param failure the 'failure' property value 
	*/
	public void setFailure(boolean failure)
	{
		// Only bit 0 of byte 1 changes, so the other three flags keep their values.
		pduData[1] = setBit(pduData[1], 0, failure);
	}

	/**
	* Sets the value of the 'manualOverride' property
	* @param manualOverride the value of the property
	*/
	public void setManualOverride(boolean manualOverride)
	{
		pduData[1] = setBit(pduData[1], 1, manualOverride);
	}
	
	/**
	* Sets the value of the 'calibrationMode' property of this DPT
	* @param calibrationMode the value of the property
	*/
	public void setCalibrationMode(boolean calibrationMode)
	{
		pduData[1] = setBit(pduData[1], 2, calibrationMode);
	}
	
	/**
	* Sets the value of the 'valveKick' property of this DPT
	* @param valveKick the value of the property
	*/
	public void setValveKick(boolean valveKick)
	{
		pduData[1] = setBit(pduData[1], 3, valveKick);
	}
	
	/**
	* Returns the value of the 'actPos' property of this DPT
	* @return the value of the property
	*/
	public int getActPos()
	{
		// Masked, so a parsed byte above 100 is still returned as-is, up to 255, without a range
		// check.
		return pduData[0] & 0xFF;
	}

	/**
	* Returns the value of the 'failure' property of this DPT
	* @return the value of the property
	*/
	public boolean isFailure()
	{
		// Flags are read from byte 1 only; actPos in byte 0 never affects them.
		return isBitSet(pduData[1], 0);
	}
		
	/**
	* Returns the value of the 'manualOverride' property of this DPT
	* @return the value of the property
	*/
	public boolean isManualOverride()
	{
		return isBitSet(pduData[1], 1);
	}
	
	/**
	* Returns the value of the 'calibrationMode' property of this DPT
	* @return the value of the property
	*/
	public boolean isCalibrationMode()
	{
		return isBitSet(pduData[1], 2);
	}
	
	/**
	* Returns the value of the 'valveKick' property of this DPT
	* @return the value of the property
	*/
	public boolean isValveKick()
	{
		return isBitSet(pduData[1], 3);
	}
	
	/**
	* Returns a textual representation of this DPT
	* @return a textual representation of this DPT
	*/
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTStatusAct (");
		toStringCommon(sb)
		.append("actPos = ").append(getActPos()).append(", ")
		.append("failure = ").append(isFailure()).append(", ")
		.append("manualOverride = ").append(isManualOverride()).append(", ")
		.append("calibrationMode = ").append(isCalibrationMode()).append(", ")
		.append("valveKick = ").append(isValveKick());
		sb.append(')');
		return sb.toString();
	}
}
