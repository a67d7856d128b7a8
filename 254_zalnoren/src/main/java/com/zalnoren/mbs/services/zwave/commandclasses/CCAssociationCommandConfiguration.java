package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Associates can be assigned different commands from a command class depending on their role within a multi channel association in order to provide convenient command class encapsulation. 
 *
 */

@ProviderType
public interface CCAssociationCommandConfiguration extends ZWaveCommandClass {

	
	// Command Class id
	
	static final int COMMAND_CLASS_ASSOCIATION_COMMAND_CONFIGURATION = 0x9B;
	
}
