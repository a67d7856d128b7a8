/*
 * Names the class id for this command class; the interface declares no commands or methods.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCAvRendererStatus extends ZWaveCommandClass {

	
	// Command Class id
	
	static final int COMMAND_CLASS_AV_RENDERER_STATUS = 0x96;
	
}
