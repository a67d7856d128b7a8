package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Meter Table Monitor Command Class.
 * 
 * 
 */
@ProviderType
public interface CCMeterTblMonitor extends ZWaveCommandClass {
	/** Command class id */
	public final static int COMMAND_CLASS_METER_TBL_MONITOR = 0x3D;
}
