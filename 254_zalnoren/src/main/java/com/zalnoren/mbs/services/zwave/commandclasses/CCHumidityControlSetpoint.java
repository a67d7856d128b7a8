package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Humidity Control Setpoint Command Class.
 * 
 * 
 */
@ProviderType
public interface CCHumidityControlSetpoint extends ZWaveCommandClass {
  /** Command class id */
	public final static int COMMAND_CLASS_HUMIDITY_CONTROL_SETPOINT = 0x64;
}
