/*
 * Command class interface whose single member is the class id constant; no operations.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCAvTaggingMd extends ZWaveCommandClass {


	
	
	// Command Class id
	
	static final int COMMAND_CLASS_AV_TAGGING_MD = 0x99;
	
	
}
