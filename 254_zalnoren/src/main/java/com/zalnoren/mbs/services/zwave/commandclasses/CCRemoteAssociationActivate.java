package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave RemoteAssociationActivate Command Class interface.
 */
@ProviderType
public interface CCRemoteAssociationActivate extends ZWaveCommandClass {

	/**
	 * Command Class ID of RemoteAssociationActivate Command Class.
	 */
	public static final int COMMAND_CLASS_REMOTE_ASSOCIATION_ACTIVATE = 0x7C;
}
