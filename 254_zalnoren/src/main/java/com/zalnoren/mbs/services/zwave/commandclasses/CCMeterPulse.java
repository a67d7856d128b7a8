package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Meter Pulse Command Class.
 * 
 * 
 */
@ProviderType
public interface CCMeterPulse extends ZWaveCommandClass {
  /** Command class id */
	public final static int COMMAND_CLASS_METER_PULSE = 0x35;
}
