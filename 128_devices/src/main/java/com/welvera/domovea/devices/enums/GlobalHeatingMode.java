package com.welvera.domovea.devices.enums;

/**
 *  Overall device heating mode.
 * <p>
 * NOTE: Corresponds to values 0x00 to 0x06.
 */
public enum GlobalHeatingMode
{	
	
	/**
	 * Automatic.
	 */
	AUTOMATIC((byte)0x00),

	/**
	 * Short Absence.
	 */
    SHORT_ABSENCE((byte)0x01),
	
	
	/**
	 * Long Absence.
	 */
	LONG_ABSENCE((byte)0x02),
	
	/**
	 * Holiday Eco.
	 */
	HOLIDAY_ECO((byte)0x03),
	
	/**
	 * Holiday Protection.
	 */
	HOLIDAY_PROTECTION((byte)0x04),
	
	/**
	 * Protection.
	 */
	PROTECTION((byte)0x05),

	/**
	 * OFF.
	 */	
    OFF((byte)0x06);
	
	/**
	 * Mode value as sent on the bus.
	 */
	private byte mode;	

	/**
	 * Private constructor for the GlobalHeatingMode enumeration.
	 * @param pMode Mode value in its byte representation.
	 */
	private GlobalHeatingMode(byte pMode)
	{
		// Byte value 0x00 to 0x06, as sent on the bus.
		this.mode = pMode;
	}	

	/**
	 * Retrieves the adapter-internal characteristics mode
	 * @return The Mode number as Integer
	 * @see GlobalHeatingMode.mode
	 */
	public int getMode()
	{
		// The byte widens to int. All values are small and positive, so the sign does not change.
		return this.mode;
	}	

	/**
	 * Retrieves the GlobalHeatingMode corresponding to an Byte
	 * @param pValue The byte value
	 * @return The GlobalHeatingMode corresponding to the input parameter, null if not found.
	 */
	public static GlobalHeatingMode getModeFromValue(byte pValue)
	{
		// Bytes outside 0x00 to 0x06 give null.
		GlobalHeatingMode result = null;
        for(GlobalHeatingMode val: GlobalHeatingMode.values())
        {
            // comparison on the property value
        	if (val.mode == pValue)
            {
                result = val;
                break;
            }
        }
        return result;
	}
	
}
