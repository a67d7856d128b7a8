package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Switch Binary Command Class is used to set a device that only supports On/Off functionality to
 * a specific value or to request the current value of the device. The Switch Binary Command Class is
 * a subset of the Switch Multilevel Command Class.
 *
 */

@ProviderType
public interface CCBinarySwitch extends ZWaveCommandClass {
	
	static final int COMMAND_CLASS_BINARY_SWITCH = 0x25;
	
	/**
	 * Command ids within the Switch Binary command class; on and off both send SET.
	 */
	static final int SET = 0x01;
	static final int GET = 0x02;
	static final int REPORT = 0x03;
	
	/**
	 * Sending a "Set" command
	 * @throws IOException 
	 */
	void on() throws java.io.IOException;
	/**
	 * Sending a "Set" command
	 * @throws IOException 
	 */
	void off() throws java.io.IOException;
	/**
	 * Sending a "Get" command
	 * @return status
	 * @throws IOException 
	 */
	boolean status() throws java.io.IOException;
}
