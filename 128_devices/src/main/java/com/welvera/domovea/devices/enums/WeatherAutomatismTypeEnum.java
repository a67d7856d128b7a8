package com.welvera.domovea.devices.enums;

public enum WeatherAutomatismTypeEnum {
	/**
	 * Presence automatism
	 */
	PRESENCE(0), 

	/**
	 * Heat protection recovery automatism
	 */
	HEAT_PROTECTION_RECOVERY(1);
	
	/**
	 * The automatism type identifier
	 */
	private final int id;

	/**
	 * Enum constructor which set the private attribute values
	 * @param id		The automatism type identifier
	 */
	private WeatherAutomatismTypeEnum(int id) {
		this.id = id;
	}

	/**
	 * Getter method for the id
	 * @return	The the automatism type enum identifier
	 */
	public int getId(){
		return id;
	}

	/**
	 * Checks if the given id correspond to this automatism type
	 * @param id	The id type to check
	 * @return		True if this automatism type correspond to the given id, false otherwise
	 */
	public boolean equalsId(int id){
		return this.id == id;
	}
	
	/**
	 * Get the type corresponding to the given id. Returns PRESENCE if not found.
	 * @param id	The searched type id
	 * @return		The automatism type corresponding to the given id, PRESENCE if not found
	 */
	public static WeatherAutomatismTypeEnum getById(int id){
		for(WeatherAutomatismTypeEnum val : values()){
			if(val.id == id){
				return val;
			}
		}
		// Unknown ids fall back to PRESENCE rather than null, so an invalid stored id cannot be
		// told apart from a real PRESENCE here.
		return PRESENCE;		
	}
}
