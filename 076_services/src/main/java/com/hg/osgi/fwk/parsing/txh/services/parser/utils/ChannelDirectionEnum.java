package com.hg.osgi.fwk.parsing.txh.services.parser.utils;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

/**
 * This enumeration contains values for the channels directions
 */
public enum ChannelDirectionEnum implements EnumWithIntValue{
	
	/**
	 * The declared int values are the codes returned by getIntValue, so changing one changes what
	 * callers compare against.
	 */
	IN(0), OUT(1), INOUT(2);
	
	private int intValue;
	
	private ChannelDirectionEnum(int intValue){
		this.intValue = intValue;
	}
	
	/**
	 * @return value of the enum
	 */
	@Override
	public int getIntValue(){
		return this.intValue;
	}

}
