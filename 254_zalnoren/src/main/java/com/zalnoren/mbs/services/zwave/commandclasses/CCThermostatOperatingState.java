/*
 * Declares the thermostat operating state identifier, its get and report codes, the report byte
 * layout, and state read and decode methods.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCThermostatOperatingState extends ZWaveCommandClass {
	
	public static final int COMMAND_CLASS_THERMOSTAT_OPERATING_STATE = 0x42;
	
	public static final int THERMOSTAT_OPERATING_STATE_VERSION = 0x01;
	
	public static final int THERMOSTAT_OPERATING_STATE_GET = 0x02;
	public static final int THERMOSTAT_OPERATING_STATE_REPORT = 0x03;
	
	/**
	 * The state is the low four bits and the high four are reserved, e.g. 0x52 & 0x0F = 2 and
	 * (0x52 & 0xF0) >> 0x04 = 5.
	 */
	public static final int THERMOSTAT_OPERATING_STATE_REPORT_LEVEL_OPERATING_STATE_MASK = 0x0F;
	public static final int THERMOSTAT_OPERATING_STATE_REPORT_LEVEL_RESERVED_MASK = 0xF0;
	public static final int THERMOSTAT_OPERATING_STATE_REPORT_LEVEL_RESERVED_SHIFT = 0x04;
	
	public int getState() throws IOException;
	
	public int parseState(byte feedbeak);
}
