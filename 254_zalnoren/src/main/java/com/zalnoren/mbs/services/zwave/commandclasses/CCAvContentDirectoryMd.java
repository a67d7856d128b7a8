/*
 * Command class type adding no operations; its only member is the class id constant.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCAvContentDirectoryMd extends ZWaveCommandClass {

	
	// Command Class id
	
	static final int COMMAND_CLASS_AV_CONTENT_DIRECTORY_MD = 0x95;
	
}
