package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Scene Controller Configuration Command Class interface.
 */
@ProviderType
public interface CCSceneControllerConf extends ZWaveCommandClass {

	/**
	 * Command Class ID of Scene Controller Configuration Command Class.
	 */
	public static final int COMMAND_CLASS_SCENE_CONTROLLER_CONF = 0x2D;
}
