/*
 * Holds only the sensor configuration class identifier, adding no methods.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCSensorConfiguration extends ZWaveCommandClass {
	
	public static final int COMMAND_CLASS_SENSOR_CONFIGURATION = 0x9E;
}
