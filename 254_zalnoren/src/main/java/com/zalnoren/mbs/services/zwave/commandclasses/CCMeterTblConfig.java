package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Meter Table Configuration Command Class.
 * 
 * 
 */
@ProviderType
public interface CCMeterTblConfig extends ZWaveCommandClass {
  /** Command class id */
	public final static int COMMAND_CLASS_METER_TBL_CONFIG = 0x3C;
}
