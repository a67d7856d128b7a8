package com.zalnoren.mbs.services.knx.dpt;

/**
 * 16 bit signed value data type
 */
public class DPT2ByteSignedValue extends AbstractDPT
{
	public static final int DPT_VALUE_2_COUNT = 1;
	public static final int DPT_PERCENT_V16 = 10;
	
	/**
	 * Full constructor for 16 bit signed value 
	 * @param val - the value of the datapoint (-32768..32767)
	 * @param minor minor type
	 */
	public DPT2ByteSignedValue(int val, int minor)
	{
		super(DPT_2BYTE_SIGNED, minor);
		pduData = new byte[2];
		setValue(val);
	}

	/**
	 * Full constructor for 16 bit signed value, minor is unknown
	 * @param val - the value of the datapoint (-32768..32767)
	 */
	public DPT2ByteSignedValue(int val)
	{
		this(val, DPT_MINOR_TYPE_UNKNOWN);
	}


	/**
	 * Full constructor for 16 bit signed value, parsing from PDU
	 * @param pdu the value of the datapoint as PDU
	 * @param minor minor type
	 */
	public DPT2ByteSignedValue(byte[] pdu, int minor) throws DPTException
	{
		super(pdu, DPT_2BYTE_SIGNED, minor);
	}

	/**
	 * Full constructor for 16 bit signed value, parsing from PDU, minor is unknown
	 * @param pdu the value of the datapoint as PDU
	 */
	public DPT2ByteSignedValue(byte[] pdu) throws DPTException
	{
		this(pdu, DPT_MINOR_TYPE_UNKNOWN);
	}

	public int getPDUBitsLength()
	{
		return 16;
	}

	/**
	 * Sets the value
	 */
	public void setValue(int toSet)
	{
		// Bounds are the signed 16-bit range. The value is stored big-endian, high byte first.
		assertRange(-32768, 32767, toSet);
		pduData[1] = (byte)(toSet & 0xFF);
		pduData[0] = (byte)((toSet >> 8) & 0xFF);
	}

	/**
	 * @return the value
	 */
	public int getValue()
	{
		// The high byte is not masked, so its sign extends and negative values come back intact,
		// for example 0xFF 0xFE gives -2.
		return pduData[0] << 8 | (int)pduData[1] & 0xFF;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(30);
		sb.append("DPT2ByteSignedValue (");
		toStringCommon(sb)
		.append("value = ").append(getValue());
		sb.append(')');
		return sb.toString();
	}
	
	@Override
	public Object getValueObject()
	{
		return newInteger(getValue());
	}
	
	@Override
	public void setValueObject(Object obj)
		throws DPTException
	{
		setValue(((Number)obj).intValue());
	}
}
