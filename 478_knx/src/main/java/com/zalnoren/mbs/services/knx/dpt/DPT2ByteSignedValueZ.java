package com.zalnoren.mbs.services.knx.dpt;

/**
 * 16 bit signed value with status and supporting data type (type id 205). The last byte is the
 * common status / command data type.
 */
public class DPT2ByteSignedValueZ extends AbstractDPT
{
	public static final int DPT_TEMP_HVACABS_Z = 100;
	public static final int DPT_TEMP_HVACREL_Z = 101;
	public static final int DPT_HVAC_AIRFLOWREL_Z = 102;

	/**
	 * Full constructor for 2 byte signed value with status
	 * @param val the value of the first 2 bytes
	 * @param statusCommand the status command byte
	 * @param minor minor type
	 */
	public DPT2ByteSignedValueZ(int val, int statusCommand, int minor)
	{
		super(DPT_2BYTE_SIGNED_Z, minor);
		pduData = new byte[3];
		setValue(val);
		setStatusCommand(statusCommand);
	}

	/**
	 * Full constructor for 2 byte signed value with status, minor is unknown
	 * @param val the value of the first 2 bytes
	 * @param statusCommand the status command byte
	 */
	public DPT2ByteSignedValueZ(int val, int statusCommand)
	{
		this(val, statusCommand, DPT_MINOR_TYPE_UNKNOWN);
	}

	/**
	 * Full constructor for 2 byte signed value with status, parsing from PDU
	 * @param pdu the value of the datapoint as PDU
	 * @param minor minor type
	 */
	public DPT2ByteSignedValueZ(byte[] pdu, int minor) throws DPTException
	{
		super(pdu, DPT_2BYTE_SIGNED_Z, minor);
	}
	
	/**
	 * Full constructor for 2 byte signed value with status, parsing from PDU, minor is unknown
	 * @param pdu the value of the datapoint as PDU
	 */
	public DPT2ByteSignedValueZ(byte[] pdu) throws DPTException
	{
		this(pdu, DPT_MINOR_TYPE_UNKNOWN);
	}
	

	public int getPDUBitsLength()
	{
		return 24;
	}

	/**
	 * Sets the 16 bit signed value
	 */
	public void setValue(int toSet)
	{
		// For the HVAC temperature minors the raw value is checked in units of 1/50, so 100 stands
		// for 2.0.
		switch (minor)
		{
		case DPT_TEMP_HVACABS_Z:
		case DPT_TEMP_HVACREL_Z:
			float valF = ((float)toSet) / 50F;
			// The scaled bounds allow raw values from -13650 to about 32767.
			assertRange(-273.0, 655.34, valF);
			break;

		default:
			assertRange(-32768, 32767, toSet);
			break;		

		}

		pduData[1] = (byte)(toSet & 0xFF);
		pduData[0] = (byte)((toSet >> 8) & 0xFF);
	}

	/**
	 * Sets the status command
	 */
	public void setStatusCommand(int toSet)
	{
		assertRange(0, 255, toSet);
		// The status byte is the third PDU byte, after the big-endian 16-bit value.
		pduData[2] = (byte)(toSet & 0xFF);
	}

	/**
	 * @return the 16 bit signed value
	 */
	public int getValue()
	{
		return pduData[0] << 8 | (int)pduData[1] & 0xFF;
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
		sb.append("DPT2ByteSignedValueZ (");
		toStringCommon(sb)
			.append("value = ").append(getValue()).append(", ")
			.append("statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}
	
	@Override
	public Object getValueObject()
	{
		// The value object packs the signed value into the upper bits and the status into the low
		// 8 bits, for example value -1 with status 5 gives 0xFFFFFF05.
		int val = (getValue() << 8) | getStatusCommand();
		return newInteger(val);
	}
	
	@Override
	public void setValueObject(Object obj)
		throws DPTException
	{
		int val = ((Number)obj).intValue();
		
		// signed shift keeps negative values produced by getValueObject
		setValue(val >> 8);
		setStatusCommand(val & 0xFF);
	}
}
