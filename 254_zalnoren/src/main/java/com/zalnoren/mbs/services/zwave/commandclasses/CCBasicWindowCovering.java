package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Basic Window Covering Command Class is used to control operating state of covering axis on window
 * fashion encoded into two-byte bitmasks.
 *
 */
@ProviderType
public interface CCBasicWindowCovering extends ZWaveCommandClass {

	
	// Command Class id
	
	static final int COMMAND_CLASS_BASIC_WINDOW_COVERING = 0x50;
	
	// Command id
	
	static final int START_LEVEL_CHANGE = 0x01;
	/**
	 * The bit selects the direction of a Start Level Change; STOP_LEVEL_CHANGE takes no direction.
	 */
	static final int STOP_LEVEL_CHANGE = 0x02;
	/**
	 * Determine the direction of the change
	 */
	static final int START_LEVEL_CHANGE_LEVEL_OPEN_CLOSE_BIT_MASK = 0x40;
}
