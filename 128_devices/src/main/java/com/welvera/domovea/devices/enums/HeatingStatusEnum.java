package com.welvera.domovea.devices.enums;

/**
 * Possible heating device operating (status) modes.
 */
public enum HeatingStatusEnum
{


	/**
	 * Heating mode is automatically controlled by planning and status.
	 */
	AUTOMATIC(0),

	/**
	 * Manual exemption detected. I and O exemptions are forced until a mode change is requested by the user..
	 */
	EXEMPTION(1),

	/**
	 * Scheduled exemption detected. I and O exemptions are forced.
	 */
	SCHEDULED_EXEMPTION(2),

	/**
	 * Eco presence detection is forcing the heating device mode to Eco.
	 */
	ECO_PRESENCE_DETECTION(3),

	/**
	 * For tariff reduction, the heating device mode is set to Eco.
	 */
	TARIFF_REDUCTION(4),

	/**
	 * Priority forces the heating device mode to Comfort.
	 */
	PRIORITY(5),

	/**
	 * Protection detection forces the heating device mode to Frost protect.
	 */
	PROTECTION_OPENING_DETECTION(6);

	/**
	 * Mode status.
	 */
	private int status;

	/**
	 * Private constructor for the HeatingStatusEnum enumeration.
	 * 
	 * @param pMode Mode value in its integer representation.
	 */
	private HeatingStatusEnum(int pMode)
	{
		this.status = pMode;
	}	

	/**
	 * Retrieves the adapter-internal characteristics mode
	 * 
	 * @return The Mode number as Integer
	 * @see HeatingStatusEnum.status
	 */
	public int getStatus()
	{
		return this.status;
	}

	/**
	 * Actually takes a modeValue from device OperatingMode
	 * 
	 * @param pStatus The mode value to be compared
	 * @return True if equals, False otherwise
	 */
	public boolean equalsStatus(int pStatus)
	{
		return this.status == pStatus;
	}	

	/**
	 * Retrieves the HeatingStatusEnum corresponding to an integer
	 * 
	 * @param pValue The integer value
	 * @return The HeatingStatusEnum corresponding to the input parameter, AUTOMATIC if not found.
	 */
	public static HeatingStatusEnum getStatusFromInt(int pValue)
	{
		// Values that match no status fall back to AUTOMATIC.
		HeatingStatusEnum result = HeatingStatusEnum.AUTOMATIC;
		// Linear scan over the seven statuses; the first match wins. Values 0 to 6 map one to one.
		for(HeatingStatusEnum val: values())
		{
			// comparison on the property value
			if (val.getStatus() == pValue)
			{
				result = val;
				break;
			}
		}
		return result;
	}	

}
