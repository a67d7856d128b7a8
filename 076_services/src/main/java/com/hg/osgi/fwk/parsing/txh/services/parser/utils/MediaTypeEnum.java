package com.hg.osgi.fwk.parsing.txh.services.parser.utils;

/**
 * Defines the type of medium links between 2 Txh rack.<br><br>
 * <ul>
 * <li>Medium RF_bidirectional : Radio Frequency Bidirectionnal
 * <li>Medium RF_unidirectional : Radio Frequency unidirectionnal
 * <li>Medium TP : Twisted Pair
 * </ul>
 */
public enum MediaTypeEnum {

	/**
	 * These numbers are what getEnum matches against, so each must stay unique.
	 */
	RF_BIDIR(0),
	RF_UNIDIR(1),
	TP(2);
	
	private int value;
	
	private MediaTypeEnum(int value){
		this.value = value;
	}
	
	/**
	 * Returns the type of medium from its value
	 * @param val type value
	 * @return The medium type or null
	 */
	public static MediaTypeEnum getEnum(int val){
		// A linear scan over three constants; an unknown value falls through to null, so callers
		// must handle null.
		for(MediaTypeEnum caracVal : MediaTypeEnum.values()){
			if(caracVal.value == val){
				return caracVal;
			}
		}
		return null;
	}
}
