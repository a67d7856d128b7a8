package com.zalnoren.mbs.services.knx.dpt;

/**
 * 2 bit enumeration data type
 */
public class DPT2BitEnum extends AbstractDPT
{
	public static final int DPT_ONOFFACTION = 1;
	public static final int DPT_ALARM_REACTION = 2;
	public static final int DPT_UPDOWN_ACTION = 3;

	public static final int DPT_HVAC_PB_ACTION = 102;
	
	/**
	 * Full constructor for 2 bit enumeration 
	 * @param val - the value of the datapoint (0..3)
	 * @param minor minor type
	 */
	public DPT2BitEnum(int val, int minor)
	{
		super(DPT_2BIT_ENUM, minor);
		pduData = new byte[1];
		setValue(val);
	}

	/**
	 * Full constructor for 2 bit enumeration, minor is unknown
	 * @param val - the value of the datapoint (0..3)
	 */
	public DPT2BitEnum(int val)
	{
		this(val, DPT_MINOR_TYPE_UNKNOWN);
	}


	/**
	 * Full constructor for 2 bit enumeration, parsing from PDU 
	 * @param pdu the value of the datapoint as PDU
	 * @param minor minor type
	 */
	public DPT2BitEnum(byte[] pdu, int minor) throws DPTException
	{
		super(pdu, DPT_2BIT_ENUM, minor);
	}
	
	/**
	 * Full constructor for 2 bit enumeration, parsing from PDU  minor is unknown
	 * @param pdu the value of the datapoint as PDU
	 */
	public DPT2BitEnum(byte[] pdu) throws DPTException
	{
		this(pdu, DPT_MINOR_TYPE_UNKNOWN);
	}
	
	public int getPDUBitsLength()
	{
		return 2;
	}
	
	/**
	 * Sets the value
	 */
	public void setValue(int toSet)
	{
		switch (minor)
		{
		// Alarm reaction only accepts 0..2, and every other minor type accepts the full 2-bit
		// range 0..3.
		case DPT_ALARM_REACTION:
			assertRange(0, 2, toSet);	
			break;
			

		default:
			assertRange(0, 3, toSet);
			break;		
		}

		// The mask keeps only the two low bits, so after the range check the rest of the byte is
		// always zero.
		pduData[0] = (byte)(toSet & 0x03);
	}

	/**
	 * @return the value
	 */
	public int getValue()
	{
		return pduData[0] & 0x03;
	}


	public String toString()
	{
		StringBuilder  sb = new StringBuilder();
		sb.append("DPT8BitEnum (");
		toStringCommon(sb)
		     .append("value = ").append(getValue());
		sb.append(')');
		return sb.toString();
	}
}
