/*
 * Holds the Light Link profile id and its device ids as int constants.
 */
package com.zalnoren.mbs.services.zigbee.zcl.llprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * zll profile
 *
 */
@ProviderType
public interface LightLink {
	
	/**
	 * zll id
	 */
	int ID = 0xc05e;

	/**
	 * Device ids are compared as plain ints, and ON_OFF_LIGHT is 0.
	 */
	int ON_OFF_LIGHT = 0x0000;
	int ON_OFF_PLUG_IN_UNIT = 0x0010;
	int DIMMABLE_LIGHT = 0x0100;
	int DIMMABLE_PLUG_IN_UNIT = 0x0110;
	int COLOR_LIGHT = 0x0200;
	/**
	 * 0x210 is the same value as 0x0210; the shorter hex form changes nothing.
	 */
	int EXTENDED_COLOR_LIGHT = 0x210;
	int COLOR_TEMPERATURE_LIGHT = 0x220;
	int COLOR_CONTROLLER =  0x800;
	int COLOR_SCENE_CONTROLLER = 0x810;
	int NON_COLOR_CONTROLLER = 0x820;
	int NON_COLOR_SCENE_CONTROLLER = 0x830;
	int CONTROL_BRIDGE = 0x840;
	int ON_OFF_SENSOR = 0x850;
}
