package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents the DPT (Datapoint Type) SCENE INFO. 
 * The KNX types supported by this DPT are:
 * "control" - boolean
 * "value" - byte
 * 
 */
public class DPTSceneInfo extends AbstractDPT
{
	public static final int DPT_SCENE_INFO_MINOR = 1;
	
	/**
	 * Bit 6 holds control and bits 5-0 hold the scene number; bit 7 is never set by this class.
	 */
	public DPTSceneInfo(boolean control, byte value)
	{
		super(26, DPT_SCENE_INFO_MINOR);
		pduData = new byte[1];
		setValue(value);
		setControl(control);
	}
	
	/**
	* Constructs an DPTSceneInfo instance parsing the specified PDU.
	* @param pdu the pdu data to parse
	* @exception DPTException if input has insufficient data
	*/
	public DPTSceneInfo(byte[] pdu) throws DPTException
	{
		super(pdu,26, DPT_SCENE_INFO_MINOR);
	}

	/**
	* @return the PDU bits length as defined by the DPT specification
	*/
	public int getPDUBitsLength()
	{
		return 8;
	}
	
	/**
	* Sets the scene control property
	* @param control the value of the control bit
	*/
	public void setControl(boolean control)
	{
		pduData[0] = setBit(pduData[0], 6, control);
	}
	
	/**
	* Returns the control property 
	* @return the control property 
	*/
	public boolean getControl()
	{
		return isBitSet(pduData[0],6);
	}
	
	/**
	* Sets the value property
	* @param value the scene number
	*/
	public void setValue(byte value)
	{
		assertRange(0, 0x3F, value);
		// value is already checked to 0-63, so OR-ing it cannot disturb the control bit kept by
		// the 0x40 mask; bit 7 is cleared.
		pduData[0] = (byte)((pduData[0] & 0x40) | value);
	}

	/**
	* Returns the value of the property 'value'
	* @return the value
	*/
	public byte getValue()
	{
		// Masks off control and bit 7, so the result is always 0-63.
		return (byte)(pduData[0] & (0x3F));
	}
	
	/**
	* Returns a String representation of this DPT.
	* @return a string representation
	*/
	public String toString()
	{
		StringBuilder sb = new StringBuilder(30);
		sb.append("DPTSceneInfo (");
		toStringCommon(sb)
		.append("control = ").append(getControl()).append(", ")
		.append("value = ").append(getValue());
		sb.append(')');
		return sb.toString();
	}
}
