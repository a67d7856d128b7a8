package com.zalnoren.mbs.services.knx.dpt;

/**
 * 1 bit controlled data type (type id 2) It consists of B1.C, where the value of bit B1.C controls
 * the action B1.B.
 */
public class DPT1BitControlled extends DPTBoolean
{
	public static final int DPT_SWITCH_CONTROL = 1;
    public static final int DPT_BOOL_CONTROL = 2;
    public static final int DPT_ENABLE_CONTROL = 3;
    public static final int DPT_RAMP_CONTROL = 4;
    public static final int DPT_ALARM_CONTROL = 5;
    public static final int DPT_BINARYVALUE_CONTROL = 6;
    public static final int DPT_STEP_CONTROL = 7;
    public static final int DPT_DIRECTION1_CONTROL = 8;
    public static final int DPT_DIRECTION2_CONTROL = 9;
    public static final int DPT_START_CONTROL = 10;
    public static final int DPT_STATE_CONTROL = 11;
    public static final int DPT_INVERT_CONTROL = 12;

	/**
	 * Full constructor for 1 bit controlled
	 * @param B1Cbit the C_ bit that controls the action
	 * @param B1Bbit the B_ bit that is executed on a correct control bit state
	 * @param minor minor type
	 */
	public DPT1BitControlled(boolean B1Cbit, boolean B1Bbit, int minor)
	{
		// The parent receives the value bit too, but the control bit is set after it, and the
		// value bit is written again afterwards.
		super(B1Bbit, DPT_1BIT_CONTROLLED, minor);
		setControl(B1Cbit);
		setValue(B1Bbit);
	}

	
	/**
	 * Full constructor for 1 bit controlled, minor is unknown
	 * @param B1Cbit the C_ bit that controls the action
	 * @param B1Bbit the B_ bit that is executed on a correct control bit state
	 */
	public DPT1BitControlled(boolean B1Cbit, boolean B1Bbit)
	{
		this(B1Cbit, B1Bbit, DPT_MINOR_TYPE_UNKNOWN);
	}

	/**
	 * Full constructor for 1 bit controlled, parsing from PDU
	 * @param pdu the value as PDU
	 * @param minor minor type
	 */
	public DPT1BitControlled(byte[] pdu, int minor)
		throws DPTException
	{
		super(pdu, DPT_1BIT_CONTROLLED, minor);
	}

	/**
	 * Full constructor for 1 bit controlled, minor is unknown
	 * @param pdu the value as PDU
	 */
	public DPT1BitControlled(byte[] pdu) throws DPTException
	{
		this(pdu, DPT_MINOR_TYPE_UNKNOWN);
	}
	
	

	/**
	 * @return the control bit
	 */
	public boolean getControl()
	{
		// Bit 1 of the first byte holds the control bit, and the value bit sits below it in the
		// same byte.
		return isBitSet(pduData[0], 1);
	}
	
	/**
	 * Sets the control bit
	 */
	public void setControl(boolean control)
	{
		// Only bit 1 is changed, so the value bit already stored in the byte is kept.
		pduData[0] = setBit(pduData[0], 1, control);
	}


	/**
	 * The type carries two bits only, the control bit and the value bit.
	 */
	public int getPDUBitsLength()
	{
		return 2;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPT1BitControlled (");
		toStringCommon(sb)
		.append("control = ")
		.append(getControl()).append(", ")
		.append("value = ")
		.append(getValue());
		sb.append(')');
		return sb.toString();
	}
}
