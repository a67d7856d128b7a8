package com.zalnoren.mbs.services.knx.dpt;

/**
 * 16 bit unsigned value with status and supporting data type (type id 203). The last byte is the
 * common status / command data type.
 */
public class DPT2ByteUnsignedValueZ extends AbstractDPT
{
	public static final int DPT_HVAC_AIRQUAL_Z = 100;
	public static final int DPT_WINDSPEED_Z = 101;
	public static final int DPT_SUNINTENSITY_Z = 102;
	public static final int DPT_HVAC_AIRFLOWABS_Z = 104;

	/**
	 * Full constructor for 16 bit unsigned with status
	 * 
	 * @param val the value of the first 2 bytes
	 * @param statusCommand the status command byte
	 * @param minor minor type
	 */
	public DPT2ByteUnsignedValueZ(int val, int statusCommand, int minor)
	{
		super(DPT_2BYTE_UNSIGNED_Z, minor);
		pduData = new byte[3];
		setValue(val);
		setStatusCommand(statusCommand);
	}

	/**
	 * Full constructor for 16 bit unsigned with status, minor is unknown
	 * 
	 * @param val the value of the first 2 bytes
	 * @param statusCommand the status command byte
	 */
	public DPT2ByteUnsignedValueZ(int val, int statusCommand)
	{
		this(val, statusCommand, DPT_MINOR_TYPE_UNKNOWN);
	}

	/**
	 * Full constructor for 16 bit unsigned with status, parsing from PDU
	 * 
	 * @param pdu the value of the first 2 bytes and the status command byte
	 * @param minor minor type
	 */
	public DPT2ByteUnsignedValueZ(byte[] pdu, int minor) throws DPTException
	{
		super(pdu, DPT_2BYTE_UNSIGNED_Z, minor);
	}
	
	/**
	 * Full constructor for 16 bit unsigned with status, parsing from PDU, minor is unknown
	 * 
	 * @param pdu the value of the first 2 bytes and the status command byte
	 */
	public DPT2ByteUnsignedValueZ(byte[] pdu) throws DPTException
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
		switch (minor)
		{
		// Wind speed is checked after multiplying by 3.6, so only raw values up to about 55 pass.
		case DPT_WINDSPEED_Z:
			float valF = (float)val * (36F / 10F);
			assertRange(0.0, 200.0, valF);
			break;

		case DPT_SUNINTENSITY_Z:
			// Sun intensity is limited to 0..1400 raw. Every other minor type accepts the full
			// 16-bit unsigned range.
			assertRange(0, 1400, val);
			break;

		default:
			assertRange(0, 65535, val);
			break;		
		}

		pduData[1] = (byte)(val & 0xFF);
		pduData[0] = (byte)((val >> 8) & 0xFF);
	}

	/**
	 * Sets the status command
	 */
	public void setStatusCommand(int statusCommand)
	{
		assertRange(0, 255, statusCommand);
		// The status byte is the third PDU byte, and it has no relation to the checks made on the
		// value.
		pduData[2] = (byte)(statusCommand & 0xFF);
	}

	/**
	 * @return the 16 bit unsigned value
	 */
	public int getValue()
	{
		int result = pduData[0] << 8 | (int)pduData[1] & 0xFF;
		// The mask clears the sign extension of the high byte, so the result is always 0..65535.
		result &= 0xFFFF;
		return result;
	}

	/**
	 * @return the status command
	 */
	public int getStatusCommand()
	{
		return (int)pduData[2] & 0xFF;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPT2ByteUnsignedValueZ (");
		toStringCommon(sb)
			.append("value = ").append(getValue()).append(", ")
			.append("statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}
}
