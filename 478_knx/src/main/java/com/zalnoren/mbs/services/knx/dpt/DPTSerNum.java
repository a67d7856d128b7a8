package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents the DPT (Datapoint Type) Serial Number(221.* - datapoint
 * type length = 6 octets, 
 * 1 - manufacturerCode value range = 0x0000h to 0xFFFFh, 
 * 2 - incrementedNumber value range = 0x00000000h to 0xFFFFFFFFh
 * The KNX types supported by this DPT are:
 * "incrementedNumber" - 4-byte field 
 * "manufacturerCode"- 2-byte field
 * If the manufacturer code has only 1 significant octet, the first octet should be zero.
 * 
 */
public class DPTSerNum extends AbstractDPT
{
	/**
	 * Minor number used together with main number 221.
	 */
	public static final int DPT_SER_NUM_MINOR = 1;

	/**
	* Constructs an instance of this class to represent the passed parameters
	* @param manufacturerCode The value to set
	* @param incrementedNumber The incremental number 
	*/
	public DPTSerNum(int manufacturerCode, long incrementedNumber)
	{
		super(221, DPT_SER_NUM_MINOR);
		// Layout: bytes 0-1 hold the manufacturer code and bytes 2-5 the incremented number, both
		// big-endian.
		pduData = new byte[6];
		setManufacturerCode(manufacturerCode);
		setIncrementedNumber(incrementedNumber);
	}
	
	/**
	* Constructs an DPTSerNum instance parsing the specified PDU.
	* @param pdu the pdu data to parse
	* @exception DPTException if input has insufficient data
	*/
	public DPTSerNum(byte[] pdu) throws DPTException
	{
		super(pdu, 221, DPT_SER_NUM_MINOR);
	}
	
	/**
	* @return the PDU bits length as defined by the DPT specification
	*/
	public int getPDUBitsLength()
	{
		return 48;
	}
	
	/**
	* Sets the value of the 'incrementedNumber' property of this DPT
	* @param incrementedNumber the incremented number to set
	* @throws IllegalArgumentException if parameter is out of bounds
	*/
	public void setIncrementedNumber(long incrementedNumber)
	{
		// The range check takes doubles so the full unsigned 32-bit range fits; 4294967295 is
		// 0xFFFFFFFF.
		assertRange(0.0, 4294967295.0, incrementedNumber);
		pduData[5] = (byte)(incrementedNumber & 0xFFL);
		pduData[4] = (byte)((incrementedNumber >> 8) & 0xFFL);
		pduData[3] = (byte)((incrementedNumber >> 16) & 0xFFL);
		pduData[2] = (byte)((incrementedNumber >> 24) & 0xFFL);
	}
	
	/**
	* Sets the value of the 'manufacturerCode' property of this DPT
	* @param manufacturerCode the manufacturer code value to set
	* @throws IllegalArgumentException if parameter is out of bounds
	*/
	public void setManufacturerCode(int manufacturerCode)
	{
		assertRange(0, 0xFFFF, manufacturerCode);
		pduData[1] = (byte)(manufacturerCode & 0xFF);
		pduData[0] = (byte)((manufacturerCode >> 8) & 0xFF);
	}
	
	/**
	* Returns the value of the 'incrementedNumber' property of this DPT
	* @return the incremented number
	*/
	public long getIncrementedNumber()
	{
		// Each byte is widened to long before shifting, so a high byte of 0x80 or more does not
		// turn the result negative; 0xFF 0xFF 0xFF 0xFF reads as 4294967295.
		return  ((pduData[2] & 0xFFL) << 24) |
				((pduData[3] & 0xFFL) << 16) |
				((pduData[4] & 0xFFL) << 8 ) |
				(pduData[5] & 0xFFL);
	}
	
	/**
	* Returns the manufacturer code property
	* @return the manufacturer code
	*/
	public int getManufacturerCode()
	{
		// Both bytes are masked, so the result is always 0-65535.
		return ((pduData[0] & 0xFF) << 8) | (pduData[1] & 0xFF);
	}

	/**
	* Returns a textual representation of this DPT
	* @return a string values of this DPT
	*/
	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPTSerNum (");
		toStringCommon(sb)
		.append("manufacturerCode = ").append(getManufacturerCode())
		.append("incrementedNumber = ").append(getIncrementedNumber());
		sb.append(')');
		return sb.toString();
	}
}
