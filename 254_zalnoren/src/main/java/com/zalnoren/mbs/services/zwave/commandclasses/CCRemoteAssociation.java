package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Remote Association Command Class interface.
 */
@ProviderType
public interface CCRemoteAssociation extends ZWaveCommandClass {

	/**
	 * Command Class ID of Remote Association Command Class.
	 */
	public static final int COMMAND_CLASS_REMOTE_ASSOCIATION = 0x7D;
}
