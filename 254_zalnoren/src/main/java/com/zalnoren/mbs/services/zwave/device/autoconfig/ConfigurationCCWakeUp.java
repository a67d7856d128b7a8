package com.zalnoren.mbs.services.zwave.device.autoconfig;

import com.zalnoren.mbs.services.zwave.commandclasses.CCWakeUp;

/**
 * This class represents auto configuration of the Wake Up Command Class. 
 *  
 * @see ZWaveDeviceConfigurationProvider
 * @see ZWaveDeviceConfigurator
 * @see ZWaveCommandClassConfig
 * @see ConfigurationCCAssociation
 * @see ConfigurationCCConfig
 *
 */
public class ConfigurationCCWakeUp extends ZWaveCommandClassConfig {

	/**
	 * The configuration of the Wake Up period for the sleeping device
	 */
	public final CCWakeUp.WakeUpIntervalReport config;

	/**
	 * Constructs ConfigurationCCWakeUp object for auto configuration of the node's period to be woken up
	 * 
	 * @param config the device's period to wake up
	 */
	public ConfigurationCCWakeUp(CCWakeUp.WakeUpIntervalReport config) {
		// 132 is the Wake Up command class id
		super(132);
		// The report object is held by reference; null is not rejected here.
		this.config = config;
	}
}
