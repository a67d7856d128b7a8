package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Humidity Control Operating State Command Class.
 * 
 * 
 */
@ProviderType
public interface CCHumidityControlOperatingState extends ZWaveCommandClass {
  /** Command class id */
	public final static int COMMAND_CLASS_HUMIDITY_CONTROL_OPERATING_STATE = 0x6E;
}
