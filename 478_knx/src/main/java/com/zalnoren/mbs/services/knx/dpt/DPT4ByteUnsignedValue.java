package com.zalnoren.mbs.services.knx.dpt;

/**
 * Class offering access to the 4 Byte Unsigned Value DPT.
 * <p>
 * The only minor type and the corresponding unit name is listed below:
 * <p>
 * Minor
 * <br>
 * <br>1   	- DPT_VALUE_4_UCOUNT        	    - pulses
 *
 */
public class DPT4ByteUnsignedValue extends AbstractDPT
{
	/** pulses */
	public static final int DPT_VALUE_4_UCOUNT = 1;

	/**
	 * Initializes a new instance of the DPT 4 Byte Unsigned Value.
	 *
	 * @param 	value   value of the instance.
	 *
	 * @param 	minor		the minor type of the DPT.
	 *
	 * @throws IllegalArgumentException	when the value range is exceeded.
	 */
	public DPT4ByteUnsignedValue (long value, int minor)
	{
		// The superclass call sets the minor first; the four-byte buffer must exist before
		// setValue writes.
		super(12, minor);
		this.pduData = new byte[4];
		this.setValue(value);
	}

	/**
     * Initializes a new instance of the DPT 4 Byte Unsigned Value.
     *
     * @param   value   value of the instance.
     *
     */
	public DPT4ByteUnsignedValue (long value)
	{
		this(value, DPT_VALUE_4_UCOUNT);
	}

	/**
	 * Initializes a new instance of the DPT 4 Byte Unsigned Value.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @param 	minor		the minor type of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT4ByteUnsignedValue(byte[] pduData, int minor) throws DPTException
	{
		super(pduData, 12, minor);
	}

	/**
	 * Initializes a new instance of the DPT 4 Byte Unsigned Value.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT4ByteUnsignedValue(byte[] pduData) throws DPTException
	{
		this(pduData, DPT_VALUE_4_UCOUNT);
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
	public void setValue(long value)
	{
		// The range check runs before any byte is written, so an out-of-range value leaves the
		// previous content untouched. The allowed range is 0 to 2^32 - 1.
		assertRange(0, 4294967295d, value);
		// Only the low 32 bits are kept, stored big-endian. For example, 4294967295 becomes FF FF
		// FF FF.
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
	public long getValue()
	{
		// The cast to long is needed for the top byte. Without it, an int shift of 0xFF by 24
		// would go negative, and 4294967295 would read back as -1.
		return ((long) (this.pduData[0] & 0xFF) << 24)
				| ((this.pduData[1] & 0xFF) << 16)
				| ((this.pduData[2] & 0xFF) << 8)
				| (this.pduData[3] & 0xFF);
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(30);
		sb.append("DPT4ByteUnsignedValue (");
		toStringCommon(sb)
			.append("value = ").append(this.getValue());
		sb.append(')');

		return sb.toString();
	}
}
