package com.welvera.domovea.devices.enums;

/**
 * Bus values 1 to 4, each with a display name. ECONOMY is displayed as "Night".
 */
public enum HeatingModeEnum
{	
	
	COMFORT(1, "Comfort"),
    
    STANDBY(2,"Standby"),
    
	ECONOMY(3,"Night"),

	PROTECTION(4,"Protection" );

	/**
	 * Mode value as sent on the bus.
	 */
	private int mode;

   /**
    * Mode value as displayed on the screen.
    */
	private String name;

	/**
	 * Private constructor for the HeatingModeEnum enumeration.
	 * @param pMode Mode value in its integer representation.
 * @param name Mode value as to be displayed in the gui
	 */
	private HeatingModeEnum(int pMode, String name)
	{
		this.mode = pMode;
      this.name = name;
	}

	/**
	 * Retrieves the adapter-internal characteristics mode
	 * @return The Mode number as Integer
	 * @see HeatingModeEnum.mode
	 */
	public int getMode()
	{
		return this.mode;
	}
	
	public String getName()
   {
      return this.name;
   }

	/**
	 * Actually takes a modeValue from device Parameter
	 * @param pMode The mode value to be compared
	 * @return True if equals, False otherwise
	 */
	public boolean equalsMode(int pMode)
	{
		return this.mode == pMode;
	}	

	/**
	 * Retrieves the HeatingModeEnum corresponding to an integer
	 * @param pValue The integer value
	 * @return The HeatingModeEnum corresponding to the input parameter, COMFORT if not found.
	 */
	public static HeatingModeEnum getModeFromInt(int pValue)
	{
		// Values that match no mode fall back to COMFORT; for example, 0 gives COMFORT.
		HeatingModeEnum result = HeatingModeEnum.COMFORT;
        for(HeatingModeEnum val: HeatingModeEnum.values())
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
