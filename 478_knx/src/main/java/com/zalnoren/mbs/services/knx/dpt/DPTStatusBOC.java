package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents the DPT (Datapoint Type)
 * Boiler Status (215.100 - datapoint
 * type length = 5 octets, 
 * 1 - tempBoiler value range = 0x0000h to 0xFFFFh
 * 2 - prelBurner value range = 0x00h - 0x64h
 * 3 - tempBoilerValid = bit 0h
 * 4 - prelBurnerValid = bit 1h
 * 5 - fault = bit 2h
 * 6 - summerMode = bit 3h
 * 7 - offPerm = bit 4h
 * 8 - noHeatAvailable = bit 5h
 * 9 - statusBurnerStage1Enable = bit 6h
 * 10 - statusBurnerStage2Enable = bit 7h
 * 11 - reqNextStage = bit 0h
 * 12 - reqNextBoiler = bit 1h
 * 13 - reducedAvailability = bit 2h
 * 14 - chimneySweep = bit 3h
 * The KNX types supported by this DPT are:
 * "tempBoiler" - signed integer (2 bytes)
 * "prelBurner" - unsigned byte
 * "tempBoilerValid","prelBurnerValid", "fault", "summerMode", "offPerm",
 * "noHeatAvailable", "statusBurnerStage1Enable", "statusBurnerStage2Enable",
 * "reqNextStage","reqNextBoiler","reducedAvailability", and "chimneySweep"
 * are booleans
 * 
 */
public class DPTStatusBOC extends AbstractDPT
{
	/**
	 * Minor 0x64 is 100, matching 215.100.
	 */
	public static final int DPT_STATUS_BOC_MINOR = 0x64;

	/**
	* Constructs an instance of this class to represent the passed parameters
	* @param tempBoiler the boiler temperature for the DPT
	* @param prelBurner the prelBurner property of the DPT
	* @param tempBoilerValid the 'tempBoilerValid' property 
	* @param prelBurnerValid the 'prelBurnerValid' property
	* @param fault the 'fault' property
	* @param summerMode the 'summerMode' property
	* @param offPerm the 'offPerm' property
	* @param noHeatAvailable the 'noHeatAvailable' property
	* @param statusBurnerStage1Enable the 'statusBurnerStage1Enable' property
	* @param statusBurnerStage2Enable the 'statusBurnerStage2Enable' property
	* @param reqNextStage the 'reqNextStage' property
	* @param reqNextBoiler the 'reqNextBoiler' property
	* @param reducedAvailability the 'reducedAvailability' property
	* @param chimneySweep the 'chimneySweep' property
	*/
	public DPTStatusBOC(int tempBoiler, 
						int prelBurner,
						boolean tempBoilerValid,
						boolean prelBurnerValid,
						boolean fault,
						boolean summerMode,
						boolean offPerm,
						boolean noHeatAvailable,
						boolean statusBurnerStage1Enable,
						boolean statusBurnerStage2Enable,
						boolean reqNextStage,
						boolean reqNextBoiler,
						boolean reducedAvailability,
						boolean chimneySweep)					
	{
		super(215, DPT_STATUS_BOC_MINOR);
		// Byte layout: 0-1 tempBoiler big-endian, 2 prelBurner, 3 the reqNextStage, reqNextBoiler,
		// reducedAvailability and chimneySweep flags in bits 0-3, 4 the eight status flags in bits
		// 0-7.
		pduData = new byte[5];
		setTempBoiler(tempBoiler);
		setPrelBurner(prelBurner);
		setTempBoilerValid(tempBoilerValid);
		setPrelBurnerValid(prelBurnerValid);
		setFault(fault);
		setSummerMode(summerMode);
		setOffPerm(offPerm);
		setNoHeatAvailable(noHeatAvailable);
		setStatusBurnerStage1Enable(statusBurnerStage1Enable);
		setStatusBurnerStage2Enable(statusBurnerStage2Enable);
		setReqNextStage(reqNextStage);
		setReqNextBoiler(reqNextBoiler);
		setReducedAvailability(reducedAvailability);
		// Each flag setter changes only its own bit, so the call order does not matter.
		setChimneySweep(chimneySweep);
	}
	
	/**
	* Constructs an DPTStatusBOC instance parsing the specified PDU.
	* @param pdu the pdu data to parse
	* @exception DPTException if input has insufficient data
	*/
	public DPTStatusBOC(byte[] pdu) throws DPTException
	{		
		super(pdu, 215, DPT_STATUS_BOC_MINOR);
	}

	/**
	* @return the PDU bits length as defined by the DPT specification
	*/
	public int getPDUBitsLength()
	{
		return 40;
	}

	/**
	* Returns the 'tempBoiler' property of this DPT
	* @return the raw boiler temperature value
	*/
	public int getTempBoiler()
	{
		// pduData[0] is not masked, so its sign extends: the value is read as signed 16-bit, e.g.
		// 0xFF 0x38 gives -200.
		return (pduData[0] << 8) | (pduData[1] & 0xFF);
	}
	
	/**
	* Sets the 'tempBoiler' property of this DPT
	* @param tempBoiler the raw boiler temperature value; tempBoiler / 50 must be in the range -273 to 655.343
	* @throws IllegalArgumentException if parameter is out of bounds
	*/
	public void setTempBoiler(int tempBoiler)
	{
		// The raw value is divided by 50 before the range check; e.g. -13650 / 50 = -273.0 is the
		// lowest value accepted.
		float f = tempBoiler / 50.0F;
		// The upper bound is 655.343, so 32767 / 50 = 655.34 passes and 32768 / 50 = 655.36
		// throws; raw values of 32768 and above are rejected before writing.
		assertRange(-273.0, 655.343, f);
		pduData[1] = (byte)(tempBoiler & 0xFF);
		// Big-endian two's complement: -200 is stored as 0xFF 0x38.
		pduData[0] = (byte)((tempBoiler >> 8)& 0xFF);
	}
	
	/**
	* Sets the 'prelBurner' property of this DPT
	* @param prelBurner the value of this property
	* @throws IllegalArgumentException if the parameter is out of bounds
	*/
	public void setPrelBurner(int prelBurner)
	{
		// Upper bound 0x64 is 100.
		assertRange(0, 0x64, prelBurner);
		pduData[2] = (byte)(prelBurner & 0xFF);
	}
	
	/**
	* Returns the value of the 'prelBurner' property of this DPT
	* @return the prelBurner property
	*/
	public int getPrelBurner()
	{
		return pduData[2] & 0xFF;
	}

	
	/**
	* Sets the 'tempBoilerValid' property of this DPT
	* @param tempBoilerValid the value of the property
	*/
	public void setTempBoilerValid(boolean tempBoilerValid)
	{
		// Status flags occupy byte 4 and request flags byte 3; setBit changes only the one bit
		// named.
		pduData[4] = setBit(pduData[4], 0, tempBoilerValid);
	}

	/**
	* Sets the 'prelBurnerValid' property of this DPT
	* @param prelBurnerValid the value of the property
	*/
	public void setPrelBurnerValid(boolean prelBurnerValid)
	{
		pduData[4] = setBit(pduData[4], 1, prelBurnerValid);
	}
	
	/**
	* Sets the 'fault' property of this DPT
	* @param fault the 'fault' property
	*/
	public void setFault(boolean fault)
	{
		pduData[4] = setBit(pduData[4], 2, fault);
	}
	
	/**
	* Sets the 'summerMode' property of this DPT
	* @param set the 'summerMode' property
	*/
	public void setSummerMode(boolean set)
	{
		pduData[4] = setBit(pduData[4], 3, set);
	}
	
	/**
	* Sets the 'offPerm' property of this DPT
	* @param offPerm the 'offPerm' property
	*/
	public void setOffPerm(boolean offPerm)
	{
		pduData[4] = setBit(pduData[4], 4, offPerm);
	}
	
	/**
	* Sets the 'noHeatAvailable' property
	* @param noHeatAvailable the 'noHeatAvailable' property
	*/
	public void setNoHeatAvailable(boolean noHeatAvailable)
	{
		pduData[4] = setBit(pduData[4], 5, noHeatAvailable);
	}
	
	/**
	* Sets the 'statusBurnerStage1Enable' property
	* @param statusBurnerStage1Enable the 'statusBurnerStage1Enable' property
	*/
	public void setStatusBurnerStage1Enable(boolean statusBurnerStage1Enable)
	{
		pduData[4] = setBit(pduData[4], 6, statusBurnerStage1Enable);
	}
	
	/**
	* Sets the 'statusBurnerStage2Enable' property
	* @param statusBurnerStage2Enable the 'statusBurnerStage2Enable' property
	*/
	public void setStatusBurnerStage2Enable(boolean statusBurnerStage2Enable)
	{
		pduData[4] = setBit(pduData[4], 7, statusBurnerStage2Enable);
	}
	
	/**
	* Sets the 'reqNextStage' property
	* @param reqNextStage the 'reqNextStage' property
	*/
	public void setReqNextStage(boolean reqNextStage)
	{
		// Request flags go to byte 3, ahead of the status byte, so byte 3 bits 0-3 and byte 4 bits
		// 0-7 must not be swapped when editing.
		pduData[3] = setBit(pduData[3], 0, reqNextStage);
	}
	
	/**
	* Sets the 'reqNextBoiler' property
	* @param reqNextBoiler the 'reqNextBoiler' property
	*/
	public void setReqNextBoiler(boolean reqNextBoiler)
	{
		pduData[3] = setBit(pduData[3], 1, reqNextBoiler);
	}
	
	/**
	* Sets the 'reducedAvailability' property of this DPT
	* @param reducedAvailability the 'reducedAvailability' property
	*/
	public void setReducedAvailability(boolean reducedAvailability)
	{
		pduData[3] = setBit(pduData[3], 2, reducedAvailability);
	}
	
	/**
	* Sets the 'chimneySweep' property of this DPT
	* @param chimneySweep the 'chimneySweep' property
	*/
	public void setChimneySweep(boolean chimneySweep)
	{
		pduData[3] = setBit(pduData[3], 3, chimneySweep);
	}
	
	/**
	* Returns the value of the 'tempBoilerValid' property of this DPT
	* @return the value of the property
	*/
	public boolean isTempBoilerValid()
	{
		return isBitSet(pduData[4], 0);
	}
	
	/**
	* Returns the value of the 'prelBurnerValid' property of this DPT
	* @return the value of the property
	*/
	public boolean isPrelBurnerValid()
	{
		return isBitSet(pduData[4], 1);
	}
	
	/**
	* Returns the value of the 'fault' property of this DPT
	* @return the value of the property
	*/
	public boolean isFault()
	{
		return isBitSet(pduData[4], 2);
	}

	/**
	* Returns the value of the 'summerMode' property of this DPT
	* @return the value of the property
	*/
	public boolean isSummerMode()
	{
		return isBitSet(pduData[4], 3);
	}
	
	/**
	* Returns the value of the 'offPerm' property of this DPT
	* @return the value of the property
	*/
	public boolean isOffPerm()
	{
		return isBitSet(pduData[4], 4);
	}

	/**
	* Returns the value of the 'noHeatAvailable' property of this DPT
	* @return the value of the property
	*/
	public boolean isNoHeatAvailable()
	{
		return isBitSet(pduData[4], 5);
	}

	/**
	* Returns the value of the 'statusBurnerStage1Enable' property of this DPT
	* @return the value of the property
	*/
	public boolean isStatusBurnerStage1Enable()
	{
		return isBitSet(pduData[4], 6);
	}

	/**
	* Returns the value of the 'statusBurnerStage2Enable' property of this DPT
	* @return the value of the property
	*/
	public boolean isStatusBurnerStage2Enable()
	{
		return isBitSet(pduData[4], 7);
	}
	
	/**
	* Returns the value of the 'reqNextStage' property of this DPT
	* @return the value of the property
	*/
	public boolean isReqNextStage()
	{
		return isBitSet(pduData[3], 0);
	}
	
	/**
	* Returns the value of the 'reqNextBoiler' property of this DPT
	* @return the value of the property
	*/
	public boolean isReqNextBoiler()
	{
		return isBitSet(pduData[3], 1);
	}
	
	/**
	* Returns the value of the 'reducedAvailability' property of this DPT
	* @return the value of the property
	*/
	public boolean isReducedAvailability()
	{
		return isBitSet(pduData[3], 2);
	}
	
	/**
	* Returns the value of the 'chimneySweep' property of this DPT
	* @return the value of the property
	*/
	public boolean isChimneySweep()
	{
		return isBitSet(pduData[3], 3);
	}
		
	/**
	* Returns a textual representation of this DPT
	* @return a textual representation of this DPT
	*/
	public String toString()
	{
		StringBuilder sb = new StringBuilder(200);
		sb.append("DPTStatusBOC (");
		// The tempBoiler value is printed raw, not divided by 50.
		toStringCommon(sb)
		.append("tempBoiler = ").append(getTempBoiler()).append(", ")
		.append("prelBurner = ").append(getPrelBurner()).append(", ")
		.append("tempBoilerValid = ").append(isTempBoilerValid()).append(", ")
		.append("prelBurnerValid = ").append(isPrelBurnerValid()).append(", ")
		.append("fault = ").append(isFault()).append(", ")
		.append("summerMode = ").append(isSummerMode()).append(", ")
		.append("offPerm = ").append(isOffPerm()).append(", ")
		.append("noHeatAvailable = ").append(isNoHeatAvailable()).append(", ")
		.append("statusBurnerStage1Enable = ").append(isStatusBurnerStage1Enable()).append(", ")
		.append("statusBurnerStage2Enable = ").append(isStatusBurnerStage2Enable()).append(", ")
		.append("reqNextStage = ").append(isReqNextStage()).append(", ")
		.append("reqNextBoiler = ").append(isReqNextBoiler()).append(", ")
		.append("reducedAvailability = ").append(isReducedAvailability()).append(", ")
		.append("chimneySweep = ").append(isChimneySweep());
		sb.append(')');
		return sb.toString();
	}
}
