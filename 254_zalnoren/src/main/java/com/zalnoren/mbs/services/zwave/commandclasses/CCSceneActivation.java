package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Scene Activation Command Class interface.
 */
@ProviderType
public interface CCSceneActivation extends ZWaveCommandClass {

	/**
	 * Command Class ID of Scene Activation Command Class.
	 */
	public static final int COMMAND_CLASS_SCENE_ACTIVATION = 0x2B;
    
    /**
     * Command for scene activation
     */
    public static final int COMMAND_SCENE_ACTIVATION_SET = 0x01;
}
