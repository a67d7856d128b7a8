package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents the DPT (Datapoint Type) Scaling (225.* - datapoint
 * type length = 3 octets, 1 - timePeriod
 * value range = 0x0001h - 0xFFFFh, 2 - percent value range = 0x00h -
 * 0xFFh).
 * The KNX types supported by this DPT are:
 * "timePeriod" - unsigned word.
 * "percent" - unsigned byte
 * 
 */
public class DPTScaling extends AbstractDPT
{
	/**
	 * Each minor constant holds its own value, so they can be told apart once passed to the
	 * base class.
	 */
	public static final int DPT_SCALING_SPEED = 1;
	public static final int DPT_SCALING_STEP_TIME = 2;
	/**
	* Constructs an instance of this class to represent the passed parameters
	* @param timePeriod the time period value in the range 1-65535
	* @param percent the percent value; percent * 0.4 must be in the range 0.4-100
	* @param minor the DPT minor number
	*/
	public DPTScaling(int timePeriod, int percent, int minor)
	{
		// Minor is caller supplied; the two-argument constructors pass -1.
		super(225, minor);
		pduData = new byte[3];
		setTimePeriod(timePeriod);
		setPercent(percent);
	}

	/**
	* Constructs an instance of this class to represent the passed parameters.
	* Calls the constructor with minor number -1
	* @param timePeriod the time period value in the range 1-65535
	* @param percent the percent value; percent * 0.4 must be in the range 0.4-100
	*/
	public DPTScaling(int timePeriod, int percent)
	{
		this(timePeriod, percent, -1);
	}
	
	/**
	* Constructs an DPTScaling instance parsing the specified PDU.
	* @param pdu the pdu data to parse
	* @param minor the DPT minor number
	* @exception DPTException if input has insufficient data
	*/
	public DPTScaling(byte[] pdu, int minor) throws DPTException
	{
		super(pdu, 225, minor);
	}

	/**
	* Constructs an DPTScaling instance parsing the specified PDU.
	* Calls the constructor with minor number -1
	* @param pdu the pdu data to parse
	* @exception DPTException if input has insufficient data
	*/
	public DPTScaling(byte[] pdu) throws DPTException
	{
		this(pdu, -1);
	}

	/**
	* @return the PDU bits length as defined by the DPT specification
	*/
	public int getPDUBitsLength()
	{
		return 24;
	}

	/**
	* Sets the value of the 'timePeriod' property of this DPT
	* @param timePeriod the time period value in the range 1-65535
	* @throws IllegalArgumentException if the parameter is out of bounds
	*/
	public void setTimePeriod(int timePeriod)
	{			
		// Zero is rejected: the lower bound is 1, unlike the percent byte which may hold any 1-250
		// value.
		assertRange(1,0xFFFF, timePeriod);
		pduData[1] = (byte)(timePeriod & 0xFF);
		// Big-endian: high byte first. For 0x1234, pduData[0] = 0x12 and pduData[1] = 0x34.
		pduData[0] = (byte)((timePeriod >> 8)& 0xFF);
	}

	/**
	* Sets the value of the 'percent' property of this DPT
	* @param percent the percent value; percent * 0.4 must be in the range 0.4-100
	* @throws IllegalArgumentException if the parameter is out of bounds
	*/
	public void setPercent(int percent)
	{
		// The check is on percent scaled by 0.4, so the accepted raw range is 1-250; e.g. 250 *
		// 0.4 = 100.0 passes while 251 gives 100.4 and throws.
		assertRange(0.4, 100.0, percent * 0.4);
		pduData[2] = (byte) (percent & 0xFF);
	}

	/**
	* Returns the value of the 'timePeriod' property of this DPT
	* @return the value of the property
	*/
	public int getTimePeriod()
	{
		// The final 0xFFFF mask removes the sign extension of pduData[0], so 0xFF 0xFF reads as
		// 65535, not -1.
		return ((( pduData[0] << 8 ) | ( pduData [1] & 0xFF )) & 0xffff);
	}

	/**
	* Returns the value of the 'percent' property of this DPT
	* @return the value of the property
	*/
	public int getPercent()
	{
		return pduData[2] & 0xFF;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		// The label text differs from the class name.
		sb.append("DPTScalingSpeed (");
		toStringCommon(sb)
		.append("timePeriod = ").append(getTimePeriod())
		.append("percent = ").append(getPercent());
		sb.append(')');
		return sb.toString();
	}
}
