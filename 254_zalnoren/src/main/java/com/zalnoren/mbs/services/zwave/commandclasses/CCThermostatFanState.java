/*
 * Declares the fan state identifier, get and report codes, report byte layout, and methods that
 * read and decode the state.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCThermostatFanState extends ZWaveCommandClass {
	
	public static final int COMMAND_CLASS_THERMOSTAT_FAN_STATE = 0x45;
	
	public static final int THERMOSTAT_FAN_STATE_VERSION = 0x01;
	
	public static final int THERMOSTAT_FAN_STATE_GET = 0x02;
	public static final int THERMOSTAT_FAN_STATE_REPORT = 0x03;
	
	/**
	 * The fan state is the low nibble and the high nibble is reserved, e.g. 0x23 & 0x0F = 3 and
	 * (0x23 & 0xF0) >> 4 = 2.
	 */
	public static final int THERMOSTAT_FAN_STATE_REPORT_LEVEL_FAN_OPERATING_STATE_MASK = 0x0F;
	public static final int THERMOSTAT_FAN_STATE_REPORT_LEVEL_RESERVED_MASK = 0xF0;
	public static final int THERMOSTAT_FAN_STATE_REPORT_LEVEL_RESERVED_SHIFT = 4;
	
	public int getState() throws IOException;
	
	public int parseState(byte feedbeak);
}
