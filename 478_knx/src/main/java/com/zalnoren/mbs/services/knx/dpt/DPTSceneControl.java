package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents the DPT (Datapoint Type) Scene Control (18.* - datapoint
 * type length = 1 octet, 1 - mode = bit 7, 2 - sceneNumber = bits 5-0,
 * value range 0-63).
 * The KNX types supported by this DPT are:
 * "mode" - ACTIVATE_SCENE or LEARN_SCENE
 * "sceneNumber" - unsigned byte
 * 
 */
public class DPTSceneControl extends AbstractDPT
{
	/**
	 * Minor used by the constructors that take no minor argument.
	 */
	public static final int DPT_SCENE_CONTROL_MINOR = 1;
	public static final int ACTIVATE_SCENE = 0;
	public static final int LEARN_SCENE = 1;
	/**
	* Constructs an instance of this class to represent the passed parameters
	* @param value the value to set
	* @param minor number
	* @param mode the mode to set
	*/
	public DPTSceneControl(int value, int minor, int mode)
	{
		// Mode is written before the scene number; setValue preserves bit 7 only, so either order
		// gives the same byte, but both setters must keep the other field's bits.
		super(18, minor);
		pduData = new byte[1];
		setMode(mode);
		setValue(value);
	}
	
	/**
	 * Uses DPT_SCENE_CONTROL_MINOR as the minor number.
	 */
	public DPTSceneControl(int value, int mode)
	{
		this(value, DPT_SCENE_CONTROL_MINOR, mode);
	}
	/**
	* Constructs an DPTSceneControl instance parsing the specified PDU.
	* @param pdu the pdu data to parse
	* @param minor the DPT minor
	* @exception DPTException if input has insufficient data
	*/
	public DPTSceneControl(byte[] pdu, int minor) throws DPTException
	{
		super(pdu,18, minor);
	}
	
	/**
	 * Parses with the default minor DPT_SCENE_CONTROL_MINOR.
	 */
	public DPTSceneControl(byte[] pdu) throws DPTException
	{
		this(pdu, DPT_SCENE_CONTROL_MINOR);
	}
	
	/**
	 * Bit 6 is always cleared here, since only bit 7 and the low six bits are kept.
	 */
	private void setValue(int value)
	{
		assertRange(0, 63, value);
		// keeps the mode bit
		pduData[0] = (byte)((pduData[0] & 0x80) | (value & 0x3F));
	}

	/**
	* @return the PDU bits length as defined by the DPT specification
	*/
	public int getPDUBitsLength()
	{
		return 8;
	}
	
	/**
	 * Returns the scene number in bits 5-0, range 0-63, ignoring the mode bit.
	 */
	public int getValue()
	{
		return pduData[0] & 0x3F;
	}
		
	/**
	* Sets the scene mode.
	* @param mode the new scene mode, ACTIVATE_SCENE(0) or LEARN_SCENE (1).
	*/
	public void setMode(int mode)
	{	
		// Any mode other than 0 or 1 throws and leaves the byte unchanged.
		if(mode == LEARN_SCENE)
			pduData[0] = setBit(pduData[0], 7, true);
		else if(mode == ACTIVATE_SCENE)
			pduData[0] = setBit(pduData[0], 7, false);
		else
			throw new IllegalArgumentException("The value should be "
												+ ACTIVATE_SCENE 
												+ " or " 
												+ LEARN_SCENE
												+ ", but is " + mode);
	}
	
	/**
	* Gets the scene mode
	* @return the mode 
	*   0x00: ACTIVATE_SCENE
	*   0X01: LEARN_SCENE
	*/
	public int getMode()
	{
		return isBitSet(pduData[0], 7) ? LEARN_SCENE : ACTIVATE_SCENE;
	}
	
	/**
	* Returns a string representation of this DPT
	* @return a string values of this DPT
	*/
	public String toString()
	{
		StringBuilder sb = new StringBuilder(30);
		sb.append("DPTSceneControl (");
		toStringCommon(sb).append("value = ").append(getValue());
		sb.append(')');
		return sb.toString();
	}
}
