package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents the DPT (Datapoint Type) Relative Value Z (202.* - datapoint
 * type length = 2 octets, 1 - relValue
 * value range = 0x00 - 0xFF, 2 - statusCommand value range = 0x00 - 0xFF
 * ). The KNX types
 * supported by this DPT are:
 * "relValue" - unsigned byte.
 * "statusCommand" - unsigned byte
 * 
 */
public class DPTRelValueZ extends AbstractDPT
{
	/**
	 * Minor number passed to the base class together with main number 202 by both constructors.
	 */
	public static final int DPT_RELVALUE_Z = 1;
	
	/**
	* Constructs an instance of this class to represent the passed parameters
	* @param relValue the value of relative value in the range 0-255
	* @param statusCommand the status command value in the range 0-255
	*/
	public DPTRelValueZ(int relValue, int statusCommand)
	{
		// The buffer is allocated after the super call, so the setters below can write into it;
		// each setter range-checks first and throws before touching its byte.
		super(202, DPT_RELVALUE_Z);
		pduData = new byte[2];
		setRelValue(relValue);
		setStatusCommand(statusCommand);
	}
	
	/**
	* Constructs an DPTRelValueZ instance parsing the specified PDU.
	* @param pdu the pdu data to parse
	* @exception DPTException if input has insufficient data
	*/
	public DPTRelValueZ(byte[] pdu) throws DPTException
	{
		// Parsing is left to the base class; no range check is applied here, so any byte pair read
		// back gives values 0-255.
		super(pdu, 202, DPT_RELVALUE_Z);
	}

	/**
	* @return the PDU bits length as defined by the DPT specification
	*/
	public int getPDUBitsLength()
	{
		return 16;
	}

	/**
	* Sets the value of the 'relValue' property of this DPT
	* @param relValue the value of relative value in the range 0-255 to set
	* @throws IllegalArgumentException if parameter is out of bounds
	*/
	public void setRelValue(int relValue)
	{
		assertRange(0, 255, relValue);
		pduData[0] = (byte)(relValue & 0xFF);
	}
	
	/**
	* Sets the value of the 'statusCommand' property of this DPT
	* @param statusCommand the status command value in the range 0-255
	* @throws IllegalArgumentException if parameter is out of bounds
	*/
	public void setStatusCommand(int statusCommand)
	{
		assertRange(0, 255, statusCommand);
		pduData[1] = (byte)(statusCommand & 0xFF);
	}
	
	/**
	* Returns the value of the 'relValue' property
	* @return the value of the property
	*/
	public int getRelValue()
	{
		// Masking with 0xFF undoes Java's signed byte, so a stored 0xC8 reads back as 200 rather
		// than -56.
		return pduData[0] & 0xFF;
	}
	
	/**
	* Returns the value of the 'statusCommand' property
	* @return the value of the property
	*/
	public int getStatusCommand()
	{
		return pduData[1] & 0xFF;
	}
	
	/**
	* Returns a String representation of this DPT.
	* @return a string values of this DPT
	*/
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DPTRelValueZ (");
		// Fields are appended without a separator, so the output reads e.g. "relValue =
		// 10statusCommand = 3".
		toStringCommon(sb)
		.append("relValue = ").append(getRelValue())
		.append("statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}
}
