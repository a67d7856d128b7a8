package com.welvera.domovea.devices.enums;

/**
 * 
 *	Enum which list the different type of thermostats and the datapoint configurations each of them accepts.<br>
 *	Each type accepts at least the 1 byte operating mode format.
 *
 */
public enum ThermostatTypeEnum {
	
	/**
	 * 
	 * Standard Group address thermostat
	 * datapoint format : 1 byte
	 * operation mode status : Normal
	 */
	WELVERA(
			1,
			false,									//acceptsTemperatureSetpointFloatSingleStatusDatapoint
			true,									//acceptsTemperatureSetpointFloatDoubleStatusDatapoint
			new OperatingModeFormatEnum[]{OperatingModeFormatEnum.ONE_BYTE, OperatingModeFormatEnum.DONT_USE},					//operatingModeFormats
			new OperatingModeStatusTypeEnum[]{OperatingModeStatusTypeEnum.NORMAL, OperatingModeStatusTypeEnum.DONT_USE},
			new HowToSetTemperatureSetpointEnum[]{HowToSetTemperatureSetpointEnum.DIRECTLY, HowToSetTemperatureSetpointEnum.DONT_USE}
	),
	
	
	/**
	 * 
	 * datapoint format : 1 byte or 4 times one bit
	 * operation mode status : Advanced
	 * Set temperature : by 0.5 degree steps or directly
	 */
	BERKER(
			2,
			false,									//acceptsTemperatureSetpointFloatSingleStatusDatapoint
			true,									//acceptsTemperatureSetpointFloatDoubleStatusDatapoint
			new OperatingModeFormatEnum[]{OperatingModeFormatEnum.ONE_BYTE, OperatingModeFormatEnum.FOUR_TIMES_ONE_BIT, OperatingModeFormatEnum.DONT_USE},										//operatingModeFormats
			new OperatingModeStatusTypeEnum[]{OperatingModeStatusTypeEnum.ADVANCED, OperatingModeStatusTypeEnum.DONT_USE},
			new HowToSetTemperatureSetpointEnum[]{HowToSetTemperatureSetpointEnum.BY_05_DEGREES_STEPS, HowToSetTemperatureSetpointEnum.DIRECTLY, HowToSetTemperatureSetpointEnum.DONT_USE}
	),
	

	/**
	 * 
	 * Thermostat with the additional ATC datapoints
	 * 
	 * datapoint format : 1 byte or 4 times binary
	 * operation mode status : Normal
	 * Set temperature : set using the ATC data point instead of the normal ones
	 */
	ATC(
			3,
			true,									//acceptsTemperatureSetpointFloatSingleStatusDatapoint
			false,									//acceptsTemperatureSetpointFloatDoubleStatusDatapoint
			new OperatingModeFormatEnum[]{OperatingModeFormatEnum.ONE_BYTE, OperatingModeFormatEnum.FOUR_TIMES_ONE_BIT, OperatingModeFormatEnum.DONT_USE},						//operatingModeFormats
			new OperatingModeStatusTypeEnum[]{OperatingModeStatusTypeEnum.NORMAL, OperatingModeStatusTypeEnum.DONT_USE},
			new HowToSetTemperatureSetpointEnum[]{HowToSetTemperatureSetpointEnum.ATC_8_BYTES, HowToSetTemperatureSetpointEnum.ATC_2_BYTES, HowToSetTemperatureSetpointEnum.DONT_USE}
	),
	

	/**
	 * 
	 * Custom thermostat which can be configured as the user wants.
	 * 
	 * datapoint format : 1 byte or 4 times one bit
	 * operation mode status : Normal and Advanced
	 * Set temperature : all possibilities
	 */
	CUSTOM(
			0,
			true,									//acceptsTemperatureSetpointFloatSingleStatusDatapoint
			true,									//acceptsTemperatureSetpointFloatDoubleStatusDatapoint
			new OperatingModeFormatEnum[]{OperatingModeFormatEnum.ONE_BYTE, OperatingModeFormatEnum.FOUR_TIMES_ONE_BIT, OperatingModeFormatEnum.DONT_USE},				//operatingModeFormats
			new OperatingModeStatusTypeEnum[]{OperatingModeStatusTypeEnum.NORMAL, OperatingModeStatusTypeEnum.ADVANCED, OperatingModeStatusTypeEnum.DONT_USE},
			new HowToSetTemperatureSetpointEnum[]{HowToSetTemperatureSetpointEnum.DIRECTLY, HowToSetTemperatureSetpointEnum.BY_05_DEGREES_STEPS, HowToSetTemperatureSetpointEnum.ATC_2_BYTES, HowToSetTemperatureSetpointEnum.ATC_8_BYTES, HowToSetTemperatureSetpointEnum.DONT_USE}
	);
	

	/**
	 * The thermostat type identifier
	 */
	private final int id;


	/**
	 * The different format that are available for the thermostat.<br>
	 * The first format in the array is the default value for that type
	 */
	private final OperatingModeFormatEnum[] operatingModeFormats;

	
	/**
	 * The different type of operation mode that are available for the thermostat.<br>
	 * The first format in the array is the default value for that type
	 */
	private final OperatingModeStatusTypeEnum[] operatingModeStatusTypes;
	
	
	/**
	 * The different ways to set the temperature setpoint that are available for the thermostat.<br>
	 * The first one in the array is the default value for that type
	 */
	private final HowToSetTemperatureSetpointEnum[] howToSetTemperatureSetpoints;
	
	/**
	 * True if this type accepts the single float temperature setpoint status data point, false otherwise
	 */
	private boolean acceptsTemperatureSetpointFloatSingleStatusDatapoint;

	/**
	 * True if this type accepts the double float temperature setpoint status data point, false otherwise
	 */
	private boolean acceptsTemperatureSetpointFloatDoubleStatusDatapoint;
	
	
	/**
	 * Enum constructor which set the attributes values
	 * @param id							The thermostat type identifier
	 * @param acceptsTemperatureSetpointFloatSingleStatusDatapoint		If the thermostat accepts single temperature setpoint status data point 
	 * @param acceptsTemperatureSetpointFloatDoubleStatusDatapoint		If the thermostat accepts double temperature setpoint status data point
	 * @param operatingModeFormats			The different formats that the thermostat can use for operating mode
	 * @param operatingModeStateTypes	The different types that the thermostat can use for operating mode
	 * @param howToSetTemperatureSetpoints	The different ways to set a temperature setpoint
	 */
	private ThermostatTypeEnum(
			int id, 
			boolean acceptsTemperatureSetpointFloatSingleStatusDatapoint,								//acceptsTemperatureSetpointFloatSingleStatusDatapoint
			boolean acceptsTemperatureSetpointFloatDoubleStatusDatapoint,								//acceptsTemperatureSetpointFloatDoubleStatusDatapoint
			OperatingModeFormatEnum[] operatingModeFormats,
			OperatingModeStatusTypeEnum[] operatingModeStateTypes,
			HowToSetTemperatureSetpointEnum[] howToSetTemperatureSetpoints) {
		// Ids are what getById matches on, so each constant needs a distinct one; CUSTOM uses 0
		// while the vendor types use 1 to 3.
		this.id = id;
		this.acceptsTemperatureSetpointFloatSingleStatusDatapoint = acceptsTemperatureSetpointFloatSingleStatusDatapoint;
		this.acceptsTemperatureSetpointFloatDoubleStatusDatapoint = acceptsTemperatureSetpointFloatDoubleStatusDatapoint;
		// The arrays are cloned on the way in and on the way out, so no caller can reorder them
		// and change the default held at index 0.
		this.operatingModeFormats = operatingModeFormats.clone();
		this.operatingModeStatusTypes = operatingModeStateTypes.clone();
		this.howToSetTemperatureSetpoints = howToSetTemperatureSetpoints.clone();
	}

	
	/**
	 * Getter method for the id attribute
	 * @return	The thermostat type identifier
	 */
	public int getId(){
		return id;
	}


	/**
	 * Getter method for the operating mode format attribute
	 * @return	The different format that are available for the thermostat.<br>
	 * 			The first format in the array is the default value for that type
	 */
	public OperatingModeFormatEnum[] getOperatingModeFormats() {
		// A fresh copy is returned each call, so callers may edit the result without touching the
		// first-entry default of this type.
		return operatingModeFormats.clone();
	}

	
	/**
	 * Getter method to check if the thermostat type accepts the given operating mode format
	 * @param operatingModeFormat	The operating mode format to check
	 * @return						True if the operating mode format if accepted, false otherwise
	 */
	public boolean acceptsOperatingModeFormat(OperatingModeFormatEnum operatingModeFormat){
		// The test is membership only; every shown constant also lists DONT_USE, so DONT_USE is
		// accepted by every type.
		return contains(operatingModeFormats, operatingModeFormat);
	}
	
	
	/**
	 * Getter method to get the default operating mode format
	 * @return	The default operating mode format
	 */
	public OperatingModeFormatEnum getDefaultOperatingModeFormat(){
		// Index 0 is the default, so adding an entry at the front of the constant's array changes
		// the default for that type. For BERKER this returns ONE_BYTE.
		return operatingModeFormats[0];
	}
	
	
	/**
	 * Getter method for the operating mode status type attribute
	 * @return 	The different type of operation mode that are available for the thermostat. 
	 * 			The first format in the array is the default value for that type
	 */
	public OperatingModeStatusTypeEnum[] getOperatingModeStatusTypes() {
		return operatingModeStatusTypes.clone();
	}

	
	/**
	 * Getter method to check if the thermostat type accepts the given operating mode status type
	 * @param operatingModeStatusType	The operating mode status type to check
	 * @return							True if the operating mode status type if accepted, false otherwise
	 */
	public boolean acceptsOperatingModeStatusType(OperatingModeStatusTypeEnum operatingModeStatusType){
		// For CUSTOM both NORMAL and ADVANCED are accepted, while WELVERA and ATC accept only NORMAL
		// and BERKER only ADVANCED, each besides DONT_USE.
		return contains(operatingModeStatusTypes, operatingModeStatusType);
	}
	
	
	/**
	 * Getter method to get the default operating mode status type
	 * @return	the default operating mode status type
	 */
	public OperatingModeStatusTypeEnum getDefaultOperatingModeStateType(){
		// The first entry is the default: ADVANCED for BERKER, NORMAL for the other types.
		return operatingModeStatusTypes[0];
	}

	
	/**
	 * Getter method for the how to request temperature setpoint attribute
	 * @return	The different type of setting and requesting the temperature setpoint that are available for the thermostat. 
	 * 			The first format in the array is the default value for that type
	 */
	public HowToSetTemperatureSetpointEnum[] getHowToSetTemperatureSetpoints() {
		return howToSetTemperatureSetpoints.clone();
	}

	
	/**
	 * Getter method to check if the thermostat type accepts the given how to set temperature setpoint status type
	 * @param howToSetTemperatureSetpoint	The how to set temperature setpoint status type to check
	 * @return								True if the how to set temperature setpoint status type if accepted, false otherwise
	 */
	public boolean acceptsHowToSetTemperatureSetpoint(HowToSetTemperatureSetpointEnum howToSetTemperatureSetpoint){
		// ATC accepts only the two ATC methods plus DONT_USE, so DIRECTLY is rejected for it even
		// though WELVERA defaults to it.
		return contains(howToSetTemperatureSetpoints, howToSetTemperatureSetpoint);
	}
	
	
	/**
	 * Getter method to get the default how to set temperature setpoint
	 * @return	the default how to set temperature setpoint method
	 */
	public HowToSetTemperatureSetpointEnum getDefaultHowToSetTemperatureSetpoint(){
		// For ATC this is ATC_8_BYTES, for BERKER BY_05_DEGREES_STEPS, and DIRECTLY for WELVERA and
		// CUSTOM.
		return howToSetTemperatureSetpoints[0];
	}
	
	
	/**
	 * Getter method for the single float status datapoint support attribute
	 * @return	True if this type accepts the single float temperature setpoint status data point, false otherwise
	 */
	public boolean acceptsTemperatureSetpointFloatSingleStatusDatapoint() {
		// Only ATC and CUSTOM return true here; WELVERA and BERKER accept the double form instead.
		return this.acceptsTemperatureSetpointFloatSingleStatusDatapoint;
	}
	

	/**
	 * Getter method for the double float status datapoint support attribute
	 * @return	True if this type accepts the double float temperature setpoint status data point, false otherwise
	 */
	public boolean acceptsTemperatureSetpointFloatDoubleStatusDatapoint() {
		// ATC is the only type returning false here.
		return this.acceptsTemperatureSetpointFloatDoubleStatusDatapoint;
	}
	
	
	/**
	 * Checks if the given id correspond to this thermostat type
	 * @param id	The id type to check
	 * @return		True if this thermostat type correspond to the given id, false otherwise
	 */
	public boolean equalsId(int id){
		return this.id == id;
	}

	
	/**
	 * Get the type corresponding to the given id
	 * @param id	The searched type id
	 * @return		The thermostat type corresponding to the given id, null if not found
	 */
	public static ThermostatTypeEnum getById(int id){
		// Linear scan over the four constants; the first id match wins, which matters only if two
		// constants ever share an id.
		for(ThermostatTypeEnum val : values()){
			if(val.id == id){
				return val;
			}
		}
		// Unknown ids give null, unlike the sibling enums that fall back to a default, so callers
		// must check the result.
		return null;		
	}
	
	
	/**
	 * Check if the given element is inside the given array
	 * @param array		The array to check
	 * @param element	The element to check
	 * @return			True if the element is present inside the array, false otherwise
	 */
	private boolean contains(Object[] array, Object element){
		// A null entry in the array would throw here; a null element just gives false, since
		// equals on an enum constant compares identity.
		for(Object o : array){
			if(o.equals(element)){
				return true;
			}
		}
		return false;
	}

}
