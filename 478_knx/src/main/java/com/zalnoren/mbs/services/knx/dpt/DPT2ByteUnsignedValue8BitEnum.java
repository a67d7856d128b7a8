package com.zalnoren.mbs.services.knx.dpt;

/**
 * 16 bit unsigned value with 8 bit enumeration data type (type id 206). It consists of a 16 bit
 * value followed by an 8 bit enum value of a HVAC mode.
 */
public class DPT2ByteUnsignedValue8BitEnum extends AbstractDPT
{
	
	public static final int DPT_HVAC_MODE_NEXT = 100; 
	public static final int DPT_DHW_MODE_NEXT = 102;
	public static final int DPT_OCC_MODE_NEXT = 104;
	public static final int DPT_BUILDING_MODE_NEXT = 105;
	

	/**
	 * Full constructor for 16 bit unsigned with status
	 * 
	 * @param val - the value of the first 2 bytes
	 * @param hvacMode - the HVAC mode byte
	 * @param minor minor type
	 */
	public DPT2ByteUnsignedValue8BitEnum(int val, int hvacMode, int minor)
	{
		super(DPT_2BYTE_UNSIGNED_8BIT_ENUM, minor);
		// Three bytes hold the big-endian unsigned value in bytes 0..1 and the mode in byte 2.
		pduData = new byte[3];
		setValue(val);
		setHVACMode(hvacMode);
	}

	/**
	 * Full constructor for 16 bit unsigned with status, minor is unknown
	 * 
	 * @param val - the value of the first 2 bytes
	 * @param hvacMode - the HVAC mode byte
	 */
	public DPT2ByteUnsignedValue8BitEnum(int val, int hvacMode)
	{
		this(val, hvacMode, DPT_MINOR_TYPE_UNKNOWN);
	}

	/**
	 * Full constructor for 16 bit unsigned with status, parsing from PDU
	 * 
	 * @param pdu the value of the first 2 bytes and the HVAC mode byte
	 * @param minor minor type
	 */
	public DPT2ByteUnsignedValue8BitEnum(byte[] pdu, int minor) 
		throws DPTException
	{
		super(pdu, DPT_2BYTE_UNSIGNED_8BIT_ENUM, minor);
	}	

	/**
	 * Full constructor for 16 bit unsigned with status, parsing from PDU, minor is unknown
	 * 
	 * @param pdu the value of the first 2 bytes and the HVAC mode byte
	 */
	public DPT2ByteUnsignedValue8BitEnum(byte[] pdu) throws DPTException
	{
		this(pdu, DPT_MINOR_TYPE_UNKNOWN);
	}	
	
	

	public int getPDUBitsLength()
	{
		return 24;
	}

	/**
	 * Sets the 16 bit unsigned value
	 */
	public void setValue(int val)
	{
		assertRange(0, 65535, val);
		pduData[1] = (byte)(val & 0xFF);
		pduData[0] = (byte)((val >> 8) & 0xFF);
	}

	/**
	 * Sets the HVAC mode
	 */
	public void setHVACMode(int hvacMode)
	{
		// The mode is only checked to fit one byte; no check is made against particular mode
		// values.
		assertRange(0, 255, hvacMode);
		pduData[2] = (byte)(hvacMode & 0xFF);
	}

	/**
	 * @return the 16 bit unsigned value
	 */
	public int getValue()
	{
		int result = pduData[0] << 8 | (int)pduData[1] & 0xFF;
		// The mask is needed because the high byte sign-extends, for example 0xFF 0xFF would
		// otherwise read as -1 instead of 65535.
		result &= 0xFFFF;
		return result;
	}

	/**
	 * @return the HVAC mode
	 */
	public int getHVACMode()
	{
		return (int)pduData[2] & 0xFF;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPT2ByteUnsignedValueZ (");
		toStringCommon(sb)
			.append("value = ").append(getValue()).append(", ")
			.append("hvacMode = ").append(getHVACMode());
		sb.append(')');
		return sb.toString();
	}

}
