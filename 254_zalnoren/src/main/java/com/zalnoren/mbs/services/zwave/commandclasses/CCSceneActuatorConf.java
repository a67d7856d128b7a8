package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Scene Actuator Configuration Command Class interface.
 */
@ProviderType
public interface CCSceneActuatorConf extends ZWaveCommandClass {

	/**
	 * Command Class ID of Scene Actuator Configuration Command Class.
	 */
	public static final int COMMAND_CLASS_SCENE_ACTUATOR_CONF = 0x2C;
}
