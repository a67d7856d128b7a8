/*
 * Defines the thermostat fan mode class: its identifier, command codes, and methods to get or set
 * the mode, fetch or read cached supported-mode bitmasks, and decode a bitmask or mode byte into
 * ints; only the cached getter declares no IOException.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCThermostatFanMode extends ZWaveCommandClass {
	
	public static final int COMMAND_CLASS_THERMOSTAT_FAN_MODE = 0x44;
	
	public static final int VERSION = 0x01;
	
	public static final int GET = 0x02;
	public static final int REPORT = 0x03;
	public static final int SET = 0x01;
	public static final int SUPPORTED_GET = 0x04;
	public static final int SUPPORTED_REPORT = 0x05;
	
	public int getMode() throws IOException;
	
	public void setMode(int mode) throws IOException;
	
	public byte[] getSupportedModes() throws IOException;
	
	public byte[] getCachedSupportedModes();
	
	public int[] parseSupportedModes(byte[] params);
	
	public int parseMode(byte mode);
}
