package com.zalnoren.mbs.services.knx.dpt;

/**
 * Class offering access to the 8 Bit Signed Value DPTs.
 * <p>
 * The optional minor types and the unit names are listed below:
 * <p>
 * Minor
 * <br>
 * <br>1   - DPT_PERCENT_V8        	    - %
 * <br>10  - DPT_VALUE_1_COUNT	     	- pulses
 *
 */
public class DPT8BitSignedValue extends AbstractDPT
{
	/** % */
	public static final int DPT_PERCENT_V8 		 = 1;
	/** pulses */
	public static final int DPT_VALUE_1_COUNT		 = 10;

	/**
	 * Initializes a new instance of the DPT 8 Bit Signed Value.
	 *
	 * @param 	value   value of the instance.
	 *
	 * @param 	minor		the minor type of the DPT.
	 */
	public DPT8BitSignedValue (byte value, int minor)
	{
		// The superclass call stores the minor; the one-byte buffer must exist before setValue
		// writes.
		super(6, minor);
		this.pduData = new byte[1];
		this.setValue(value);
	}

	 /**
	 * Initializes a new instance of the DPT 8 Bit Signed Value.
	 *
	 * @param 	value   value of the instance.
	 *
	 */
	public DPT8BitSignedValue (byte value)
	{
		this(value, -1);
	}

	/**
	 * Initializes a new instance of the DPT 8 Bit Signed Value.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @param 	minor		the minor type of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT8BitSignedValue(byte[] pduData, int minor) throws DPTException
	{
		super(pduData, 6, minor);
	}

	/**
	 * Initializes a new instance of the DPT 8 Bit Signed Value.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT8BitSignedValue(byte[] pduData) throws DPTException
	{
		this(pduData, -1);
	}

	@Override
	public int getPDUBitsLength()
	{
		return 8;
	}

	/**
	 * Set the value of the instance.
	 *
	 * @param	value	value of the instance.
	 */
	public void setValue(byte value)
	{
		// The value is stored directly as a two's complement byte, from -128 to 127.
		assertRange(Byte.MIN_VALUE, Byte.MAX_VALUE, value);
		this.pduData[0] = value;
	}

	/**
	 * Get the value of the instance.
	 *
	 * @return	the value of the instance.
	 */
	public byte getValue()
	{
		return this.pduData[0];
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(30);
		sb.append("DPT8BitSignedValue (");
		toStringCommon(sb)
			.append("value = ").append(this.getValue());
		sb.append(')');

		return sb.toString();
	}

	@Override
	public Object getValueObject()
	{
		// The signed byte is widened to an Integer, so -1 is reported as -1, not 255.
		return newInteger(getValue());
	}

	@Override
	public void setValueObject(Object o) throws DPTException
	{
		// byteValue keeps only the low 8 bits, so 200 becomes -56 and 256 becomes 0 rather than
		// raising an error.
		setValue(((Number) o).byteValue());
	}
}
