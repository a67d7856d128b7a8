package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveThermostatSetpointTypeUtil;

/**
 * Class containing method IDs for all methods of the {@link com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveThermostatSetpointTypeUtil} class. 
 * This is an auto-generated file, it must not be edited by hand.
 *
 */
public class L {
	/**
	 * The constructor holds zero, so calculateValue, the only other method, gets 1.
	 */
	public static final int ZWaveThermostatSetpointTypeUtil = 0;
	public static final int calculateValue = 1;
}
