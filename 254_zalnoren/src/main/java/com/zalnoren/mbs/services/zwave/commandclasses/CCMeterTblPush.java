package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Meter Table Push Command Class.
 * 
 * 
 */
@ProviderType
public interface CCMeterTblPush extends ZWaveCommandClass {
	/** Command class id */
	public final static int COMMAND_CLASS_METER_TBL_PUSH = 0x3E;
}
