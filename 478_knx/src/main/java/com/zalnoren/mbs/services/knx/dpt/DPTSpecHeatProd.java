package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents the DPT (Datapoint Type)
 * Special Heat Producer (216.100 - datapoint
 * type length = 5 octets, 
 * 1 - pNom value range = 0x0000h to 0xFFFFh
 * 2 - bStageLim value range = 0x00h - 0x64h
 * 3 - burnerType value range = 0x00h - 0xFFh
 * 4 - oil = bit 0h
 * 5 - gas = bit 1h
 * 6 - solidState = bit 2h
 * The KNX types supported by this DPT are:
 * "pNom" - unsigned integer (2 bytes)
 * "bStageLim" - unsigned byte
 * "burnerType" - unsigned byte
 * "oil","gas", and "solidState" - boolean
 * 
 */
public class DPTSpecHeatProd extends AbstractDPT
{	
	/**
	 * Minor 0x64 is 100, matching 216.100.
	 */
	public static final int DPT_SPEC_HEAT_PROD_MINOR = 0x64;

	/**
	* Constructs an instance of this class to represent the passed parameters
	* @param pNom The pNom property of the DPT
	* @param bStageLimit The bStageLimit property of the DPT
	* @param burnerType The 'burnerType' property of the DPT
	* @param oil The boolean value for whether oil is used
	* @param gas The boolean value for whether gas is used
	* @param solidState The boolean value for whether solid state is used
	*/
	public DPTSpecHeatProd(int pNom, 
							int bStageLimit, 
							int burnerType,
							boolean oil,
							boolean gas,
							boolean solidState)
	{
		super(216, DPT_SPEC_HEAT_PROD_MINOR);
		// Byte layout: 0-1 pNom big-endian, 2 bStageLimit, 3 burnerType, 4 the oil, gas and
		// solidState flags in bits 0-2.
		pduData = new byte[5];
		setPNom(pNom);
		setBStageLimit(bStageLimit);
		setBurnerType(burnerType);
		setOil(oil);
		setGas(gas);
		// The flag setters change one bit each, so bits 3-7 of byte 4 stay zero for a newly built
		// instance.
		setSolidState(solidState);		
	}
	
	/**
	* Constructs an DPTSpecHeatProd instance parsing the specified PDU.
	* @param pdu the pdu data to parse
	* @exception DPTException if input has insufficient data
	*/
	public DPTSpecHeatProd(byte[] pdu) throws DPTException
	{		
		super(pdu, 216, DPT_SPEC_HEAT_PROD_MINOR);
	}

	/**
	* @return the PDU bits length as defined by the DPT specification
	*/
	public int getPDUBitsLength()
	{
		return 40;
	}

	/**
	* Returns the value of the 'pNom' property of this DPT
	* @return the property
	*/
	public int getPNom()
	{
		// Both bytes are masked, so pNom is read unsigned 0-65535; 0x80 0x00 gives 32768.
		return ((pduData[0] & 0xFF) << 8) | (pduData[1] & 0xFF);
	}
	
	/**
	* Sets the value of the 'pNom' property of this DPT
	* @param pNom The value to set
	* @throws IllegalArgumentException if the parameter is out of bounds
	*/
	public void setPNom(int pNom)
	{
		assertRange(0, 0xFFFF, pNom);
		pduData[1] = (byte)(pNom & 0xFF);
		// Big-endian: the high byte goes to pduData[0].
		pduData[0] = (byte)((pNom >> 8)& 0xFF);
	}

	/**
	* Sets the value of the 'bStageLimit' property of this DPT
	* @param bStageLimit The value to set
	* @throws IllegalArgumentException if parameter is out of bounds
	*/
	public void setBStageLimit(int bStageLimit)
	{
		// Upper bound 0x64 is 100.
		assertRange(0, 0x64, bStageLimit);
		pduData[2] = (byte)(bStageLimit & 0xFF);
	}
	
	/**
	* Returns the 'bStageLimit' property of this DPT
	* @return the property
	*/
	public int getBStageLimit()
	{
		return pduData[2] & 0xFF;
	}
	
	/**
	* Sets the value of the 'burnerType' property of this DPT
	* @param burnerType the value of this property
	* @throws IllegalArgumentException if parameter is out of bounds
	*/
	public void setBurnerType(int burnerType)
	{
		assertRange(0, 0xFF, burnerType);
		pduData[3] = (byte)(burnerType & 0xFF);
	}
	
	/**
	* Sets the value of the 'oil' property of this DPT
	* @param oil the value of the property
	*/
	public void setOil(boolean oil)
	{
		// Each flag setter changes only its own bit of byte 4, so flags can be set in any order
		// without clearing each other.
		pduData[4] = setBit(pduData[4], 0, oil);
	}
	
	/**
	* Sets the value of the 'gas' property of this DPT
	* @param gas the value of the property
	*/
	public void setGas(boolean gas)
	{
		pduData[4] = setBit(pduData[4], 1, gas);
	}
	
	/**
	* Sets the value of the 'solidState' property of this DPT
	* @param solidState The value of the 'solidState' property
	*/
	public void setSolidState(boolean solidState)
	{
		pduData[4] = setBit(pduData[4], 2, solidState);
	}
	
	/**
	* Returns the value of the 'burnerType' property of this DPT
	* @return the value of the property
	*/
	public int getBurnerType()
	{
		return pduData[3] & 0xFF;
	}
	
	/**
	* Returns the value of the 'oil' property of this DPT
	* @return the value of the property
	*/
	public boolean isOil()
	{
		return isBitSet(pduData[4], 0);
	}
	
	/**
	* Returns the value of the 'gas' property of this DPT
	* @return the value of the property
	*/
	public boolean isGas()
	{
		return isBitSet(pduData[4], 1);
	}
	
	/**
	* Returns the value of the 'solidState' property of this DPT
	* @return the value of the property
	*/
	public boolean isSolidState()
	{
		return isBitSet(pduData[4], 2);
	}
	
	/**
	* Returns a textual representation of this DPT
	* @return a string values of this DPT
	*/
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTSpecHeatProd (");
		toStringCommon(sb)
		.append("pNom = ").append(getPNom()).append(", ")
		.append("bStageLimit = ").append(getBStageLimit()).append(", ")
		.append("getBurnerType = ").append(getBurnerType()).append(", ")
		.append("oil = ").append(isOil()).append(", ")
		.append("gas = ").append(isGas()).append(", ")
		.append("solidState = ").append(isSolidState());
		sb.append(')');
		return sb.toString();
	}
}
