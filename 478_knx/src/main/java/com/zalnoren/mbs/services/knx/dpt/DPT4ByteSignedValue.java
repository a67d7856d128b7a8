package com.zalnoren.mbs.services.knx.dpt;

/**
 * Class offering access to the 4 Byte Signed Value DPTs.
 * <p>
 * The optional minor types and the unit names are listed below:
 * <p>
 * Minor
 * <br>
 * <br>1   - DPT_VALUE_4_COUNT        	    - pulses
 * <br>100 - DPT_LONGDELTATIMESEC	     	- s (seconds)
*/

public class DPT4ByteSignedValue extends AbstractDPT
{
	/** pulses */
	public static final int DPT_VALUE_4_COUNT         = 1;
	/** s (seconds) */
	public static final int DPT_LONGDELTATIMESEC      = 100;

	/**
	 * Initializes a new instance of the DPT 4 Byte Signed Value.
	 *
	 * @param 	value   value of the instance.
	 *
	 * @param 	minor		the minor type of the DPT.
	 */
	public DPT4ByteSignedValue (int value, int minor)
	{
		// The superclass call sets the minor before setValue checks it; the four-byte buffer must
		// exist before setValue writes.
		super(13, minor);
		this.pduData = new byte[4];
		this.setValue(value);
	}

	/**
	 * Initializes a new instance of the DPT 4 Byte Signed Value.
	 *
	 * @param 	value   value of the instance.
	 *
	 */
	public DPT4ByteSignedValue (int value)
	{
		// When no minor is given, this constructor uses the pulse-count minor rather than -1.
		this(value, DPT_VALUE_4_COUNT);
	}

	/**
	 * Initializes a new instance of the DPT 4 Byte Signed Value.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @param 	minor		the minor type of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT4ByteSignedValue(byte[] pduData, int minor) throws DPTException
	{
		super(pduData, 13, minor);
	}

	/**
	 * Initializes a new instance of the DPT 4 Byte Signed Value.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT4ByteSignedValue(byte[] pduData) throws DPTException
	{
		// This uses the same default minor as the value constructor.
		this(pduData, DPT_VALUE_4_COUNT);
	}


	@Override
	public int getPDUBitsLength()
	{
		return 32;
	}

	/**
	 * Set the value of the instance.
	 *
	 * @param	value	value of the instance.
	 */
	public void setValue(int value)
	{
		if (this.minor == DPT_LONGDELTATIMESEC)
		{
			assertRange(Integer.MIN_VALUE, Integer.MAX_VALUE, value);
		}
		// The value is stored big-endian in two's complement. For example, -1 becomes FF FF FF FF
		// and 258 becomes 00 00 01 02.
		this.pduData[3] = (byte) (value & 0xFF);
		this.pduData[2] = (byte) ((value >> 8) & 0xFF);
		this.pduData[1] = (byte) ((value >> 16) & 0xFF);
		this.pduData[0] = (byte) ((value >> 24) & 0xFF);
	}

	/**
	 * Get the value of the instance.
	 *
	 * @return	the value of the instance.
	 */
	public int getValue()
	{
		// The top byte shifted left by 24 puts the sign back into bit 31, so FF FF FF FF reads
		// back as -1.
		return ((this.pduData[0] & 0xFF) << 24)
				| ((this.pduData[1] & 0xFF) << 16)
				| ((this.pduData[2] & 0xFF) << 8)
				| (this.pduData[3] & 0xFF);
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(30);
		sb.append("DPT4ByteSignedValue (");
		toStringCommon(sb)
			.append("value = ").append(this.getValue());
		sb.append(')');

		return sb.toString();
	}

	@Override
	public Object getValueObject()
	{
		return newInteger(getValue());
	}

	@Override
	public void setValueObject(Object o) throws DPTException
	{
		// intValue truncates fractional parts and narrows wider numbers, so a long outside the int
		// range wraps around.
		setValue(((Number) o).intValue());
	}
}
