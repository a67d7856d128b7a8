package com.zalnoren.mbs.services.knx.dpt;

/**
 * 16 bit unsigned value data type
 */
public class DPT2ByteUnsignedValue extends AbstractDPT
{
	public static final int DPT_VALUE_2_UCOUNT = 1;
	public static final int DPT_PROPDATA_TYPE = 10;
	public static final int DPT_UEICURRENTMA = 12;
	public static final int DPT_BRIGHTNESS = 13;
	
	/**
	 * Full constructor for 16 bit unsigned value 
	 * @param val - the value of the datapoint (0..65535)
	 * @param minor minor type
	 */
	public DPT2ByteUnsignedValue(int val, int minor)
	{
		super(DPT_2BYTE_UNSIGNED, minor);
		pduData = new byte[2];
		setValue(val);
	}

	/**
	 * Full constructor for 16 bit unsigned value, minor is set to 1
	 * @param val - the value of the datapoint (0..65535)
	 */
	public DPT2ByteUnsignedValue(int val)
	{
		// Unlike the sibling classes, the default minor here is DPT_VALUE_2_UCOUNT, not
		// DPT_MINOR_TYPE_UNKNOWN.
		this(val, DPT_VALUE_2_UCOUNT);
	}


	/**
	 * Full constructor for 16 bit unsigned value, parsing from PDU
	 * @param pdu the value of the datapoint as PDU
	 * @param minor minor type
	 */
	public DPT2ByteUnsignedValue(byte[] pdu, int minor) throws DPTException
	{
		super(pdu, DPT_2BYTE_UNSIGNED, minor);
	}
	

	/**
	 * Full constructor for 16 bit unsigned value, parsing from PDU, minor set to 1
	 * @param pdu the value of the datapoint as PDU
	 */
	public DPT2ByteUnsignedValue(byte[] pdu) throws DPTException
	{
		// Same default minor as the int constructor.
		this(pdu, DPT_VALUE_2_UCOUNT);
	}
	

	public int getPDUBitsLength()
	{
		return 16;
	}

	/**
	 * Sets the 16 bit unsigned value
	 */
	public void setValue(int toSet)
	{	
			assertRange(0, 65535, toSet);
		pduData[1] = (byte)(toSet & 0xFF);
		pduData[0] = (byte)((toSet >> 8) & 0xFF);
	}

	/**
	 * @return the 16 bit unsigned value
	 */
	public int getValue()
	{
		// The high byte is sign-extended by the shift, so the following mask is needed to return
		// 0..65535.
		int result = pduData[0] << 8 | (int)pduData[1] & 0xFF;
		result &= 0xFFFF;
		return result;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPT2ByteUnsignedValue (");
		toStringCommon(sb)
			.append("value = ").append(getValue());
		sb.append(')');
		return sb.toString();
	}
}
