package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents the DPT (Datapoint Type) Scene Number (17.001 - datapoint
 * type length = 1 octet, 1 - sceneNumber 
 * value range = 0x00 - 0x3F).
 * The KNX types supported by this DPT are:
 * "sceneNumber" - unsigned byte
 * 
 */
public class DPTSceneNum extends AbstractDPT
{
	/**
	 * Minor number used together with main number 17.
	 */
	public static final int DPT_SCENE_NUMBER = 1;
	
	/**
	* Constructs an instance of this class to represent the passed parameters
	* @param sceneNumber the scene number
	*/
	public DPTSceneNum(int sceneNumber)
	{
		super(17, DPT_SCENE_NUMBER);
		pduData = new byte[1];
		setValue(sceneNumber);
	}
	
	/**
	* Constructs an DPTSceneNum instance parsing the specified PDU.
	* @param pdu the pdu data to parse
	* @exception DPTException if input has insufficient data
	*/
	public DPTSceneNum(byte[] pdu) throws DPTException
	{
		super(pdu, 17, DPT_SCENE_NUMBER);
	}
	
	/**
	* Sets the value of the 'sceneNumber' property of this DPT
	* @param sceneNumber the sceneNumber to set
	* @throws IllegalArgumentException if parameter is out of bounds
	*/
	public void setValue(int sceneNumber)
	{
		assertRange(0, 63, sceneNumber);
		// Writing the whole byte clears bits 7 and 6; the mask cannot change a value already
		// checked to 0-63.
		pduData[0] = (byte)(sceneNumber & 0x3F);
	}

	/**
	* @return the PDU bits length as defined by the DPT specification
	*/
	public int getPDUBitsLength()
	{
		return 8;
	}
	
	/**
	* Returns the value of the 'sceneNumber' property of this DPT
	* @return the scene number
	*/
	public int getValue()
	{
		// Bits 7 and 6 of a parsed PDU are ignored, so a received 0xC5 reads as 5.
		return pduData[0] & 0x3F;
	}
	
	/**
	* Returns a string representation of this DPT
	* @return a string values of this DPT
	*/
	public String toString()
	{
		StringBuilder sb = new StringBuilder(30);
		sb.append("DPTSceneNum (");
		toStringCommon(sb).append("value = ").append(getValue());
		sb.append(')');
		return sb.toString();
	}
}
