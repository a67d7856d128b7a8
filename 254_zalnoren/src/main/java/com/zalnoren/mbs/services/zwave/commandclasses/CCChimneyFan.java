/*
 * Holds only the class id constant for this command class, with no methods.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCChimneyFan extends ZWaveCommandClass {

	
	// Command Class id
	
	static final int COMMAND_CLASS_CHIMNEY_FAN = 0x2a;
	
}
