package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Application Capability Command Class supports the AG_TYPE_V2_COMMAND (Z-Wave gateway type), SP_NODE_INFO_COMMAND (Smart Peripheral Node Information Frame) and the EC_NODE_INFO_COMMAND (Expansion Card Node Information Frame).
 *
 */

@ProviderType
public interface CCApplicationCapability extends ZWaveCommandClass {

	
	// Command Class id
	
	static final int COMMAND_CLASS_APPLICATION_CAPABILITY = 0x57;
	
}
