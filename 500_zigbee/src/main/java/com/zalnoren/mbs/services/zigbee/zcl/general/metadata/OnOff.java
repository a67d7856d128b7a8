package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

/**
 * On/Off cluster identifiers.
 */
@ProviderType
public interface OnOff
{
	public static final int	ID					= 0x0006;

	// Attributes
	//// OnOff attribute sets
	public static final int ON_OFF		= 0x0000;

	//// OnOff attribute sets – Off Effect
	public static final int GLOBAL_SCENE_CONTROL		= 0x4000;

	/**
	 * ON_TIME and OFF_WAIT_TIME follow GLOBAL_SCENE_CONTROL in the 0x4000 range.
	 */
	public static final int ON_TIME		= 0x4001;
	public static final int OFF_WAIT_TIME		= 0x4002;

	// Commands

	//// OnOff command fields
	public static final int OFF		= 0x0000;
	/**
	 * OFF, ON and TOGGLE are 0x0000 to 0x0002. The effect and timed commands start at 0x0040.
	 */
	public static final int ON		= 0x0001;
	public static final int TOGGLE		= 0x0002;

	//// OnOff commands – OnOff server commands
	public static final int OFF_WITH_EFFECT		= 0x0040;
	public static final int ON_WITH_RECALL_GLOBAL_SCENE		= 0x0041;
	public static final int ON_WITH_TIMED_OFF		= 0x0042;
}
