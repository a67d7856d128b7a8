/*
 * Gives the switch configuration cluster number, its two attribute IDs and the values each
 * attribute may hold.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface OnOffSwitchConfiguration
{
	public static final int	ID						= 0x0007;

	// Attributes set
	public static final int	SWITCH_TYPE		= 0x0000;

	public static final int	SWITCH_ACTIONS	= 0x0010;

	// Attributes value sets
	public static final int	SWITCH_TYPE_TOGGLE		= 0x0000;
	/**
	 * These are values of SWITCH_TYPE (0x0000), not attribute IDs; they run from 0x0000 to 0x0002.
	 */
	public static final int	SWITCH_TYPE_MOMENTARY	= 0x0001;
	public static final int	SWITCH_TYPE_MULTIFUNCTION	= 0x0002;

	/**
	 * These are values of SWITCH_ACTIONS (0x0010), also 0x0000 to 0x0002, so the attribute ID must
	 * be known before a value is decoded.
	 */
	public static final int SWITCH_ACTIONS_OFF_ON = 0x0000;
	public static final int SWITCH_ACTIONS_ON_OFF = 0x0001;
	public static final int SWITCH_ACTIONS_TOGGLE = 0x0002;
}
