package com.zalnoren.mbs.services.knx.dpt;

/**
 * 2 byte float value data type
 */
public class DPT2ByteFloatValue extends AbstractDPT
{
	public static final int DPT_VALUE_TEMP = 1;
	public static final int DPT_VALUE_TEMPD = 2;
	public static final int DPT_VALUE_TEMPA = 3;
	public static final int DPT_VALUE_LUX = 4; 
	public static final int DPT_VALUE_WSP = 5; 
	public static final int DPT_VALUE_PRES = 6;
	public static final int DPT_VALUE_HUMIDITY = 7; 
	public static final int DPT_VALUE_AIRQUALITY = 8;
	public static final int DPT_VALUE_TIME1 = 10; 
	public static final int DPT_VALUE_TIME2 = 11;
	public static final int DPT_VALUE_VOLT = 20; 
	public static final int DPT_VALUE_CUR = 21;
	public static final int DPT_POWERDENSITY = 22; 
	public static final int DPT_KELVINPERPERCENT = 23;
	public static final int DPT_POWER = 24;
	public static final int DPT_VALUE_VOLUME_FLOW = 25;
	
	/**
	 * Full constructor for 2 byte float value 
	 * @param val - the value of the datapoint
	 * @param minor minor type
	 */
	public DPT2ByteFloatValue(float val, int minor)
	{
		super(DPT_2BYTE_FLOAT, minor);
		pduData = new byte[2];
		setValue(val);
	}

	
	/**
	 * Full constructor for 2 byte float value, minor is unknown
	 * @param val - the value of the datapoint
	 */
	public DPT2ByteFloatValue(float val)
	{
		this(val, DPT_MINOR_TYPE_UNKNOWN);
	}


	/**
	 * Full constructor for 2 byte float value, parsing the PDU
	 * @param pdu the value of the datapoint as PDU
	 * @param minor minor type
	 */
	public DPT2ByteFloatValue(byte[] pdu, int minor) throws DPTException
	{
		super(pdu, DPT_2BYTE_FLOAT, minor);
	}

	/**
	 * Full constructor for 2 byte float value, parsing the PDU, minor is unknown
	 * @param pdu the value of the datapoint as PDU
	 */
	public DPT2ByteFloatValue(byte[] pdu) throws DPTException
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
	public void setValue(float toSet)
	{
		// These defaults are the limits of the 4-bit exponent and 11-bit mantissa format, for
		// example 2047 * 2^15 / 100 = 670760.96.
		double min = -671088.64;
		double max =  670760.96;

		switch (minor)
		{
		case DPT_VALUE_TEMP :
			min = -273.0;
			max = 670760.0;
			break;

		case DPT_VALUE_LUX :
		case DPT_VALUE_WSP :
		case DPT_VALUE_PRES :
		case DPT_VALUE_HUMIDITY :
		case DPT_VALUE_AIRQUALITY :
			min = 0.0;
			max = 670760.0;
			break;

		default:
			break;
		}


		// The range is checked before encoding. A value outside it would need an exponent above
		// 15, which does not fit in four bits.
		assertRange(min, max, toSet);
		floatValueToBytes(toSet, pduData);
	}

	/**
	 * @return the value
	 */
	public float getValue()
	{
		return bytesToFloatValue(pduData);
	}

	public String toString()
	{
		StringBuilder  sb = new StringBuilder(50);
		sb.append("DPT2ByteFloatValue (");
		toStringCommon(sb)
		     .append("value = ").append(getValue());
		sb.append(')');
		return sb.toString();
	}
	
	private static float bytesToFloatValue(byte[] data)
	{
		// Layout is a sign bit, then a 4-bit exponent in bits 6..3, then 11 mantissa bits across
		// both bytes. The value is (m << e) / 100.
		byte e = (byte)((data[0] & 0x78) >> 3);
		int m = ((data[0] & 0x07) << 8) | (((int)data[1]) & 0xFF);
		// The sign bit makes the 12-bit mantissa two's complement, for example a raw 0x7FF with
		// the sign bit set decodes to -1.
		if (isBitSet(data[0], 7))
			m = m - 2048;
		
		return ((float)(m << e)) / 100F;
	}
	
	private static void floatValueToBytes(float original, byte[] data)
	{
		// The value is scaled by 100 first, then halved until it fits the signed 12-bit mantissa,
		// with one exponent step per halving.
		float toDo = original * 100;
		
		byte e = 0;
		int m = 0;
		if(original < 0)
			while(toDo < -2048)
			{
				e++;
				toDo = toDo / 2;
			}
		else
			while(toDo > 2047)
			{
				e++;
				toDo = toDo /2;
			}
		
		// Rounding loses precision as e grows. For example 1000.0 becomes 100000, then after e=6
		// it is 1562.5, stored as 1563, and decodes back to 1000.32.
		m = Math.round(toDo);
		
		data[1] = (byte)(m & 0xFF);
		
		// The sign bit comes from the rounded mantissa. The low 11 bits of a negative m are already
		// in two's complement form.
		data[0] = (byte)(m < 0 ? 128 : 0);
		
		data[0] = (byte)(data[0] | ((e & 0x0F) << 3));
		data[0] = (byte)(data[0] |((m & 0x700) >> 8));
	}
	
	@Override
	public Object getValueObject()
	{
		return newDouble(getValue());
	}
	
	@Override
	public void setValueObject(Object obj)
		throws DPTException
	{
		setValue(((Number)obj).floatValue());
	}
}
