/*
 * Defines the simple AV control class: identifiers, command codes, the set properties byte layout,
 * retry and bitmask limits, and methods that send commands, fetch supported AV command bitmasks
 * per report or in total, return cached ones, and decode them into ints.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCSimpleAVControl extends ZWaveCommandClass {
	
	public static final int COMMAND_CLASS_SIMPLE_AV_CONTROL = 0x94;
	
	public static final int VERSION = 0x01;
	
	public static final int SET = 0x01;
	public static final int GET = 0x02;
	public static final int REPORT = 0x03;
	public static final int SUPPORTED_GET = 0x04;
	public static final int SUPPORTED_REPORT = 0x05;
	
	/**
	 * Key attributes fill the low three bits and the upper five are reserved, e.g. 0x0A & 0x07 = 2
	 * and (0x0A & 0xF8) >> 3 = 1.
	 */
	public static final int SET_PROPERTIES1_KEY_ATTRIBUTES_MASK = 0x07;
	public static final int SET_PROPERTIES1_RESERVED_MASK = 0xF8;
	public static final int SET_PROPERTIES1_RESERVED_SHIFT = 3;
	
	/** max value of bit mask bytes */
	public static final int BITMASK_MAX_COUNT = 0x2D;
	
	/** number of times to try to get info before giving up */
	public static final int GET_ATTEMPTS_COUNT = 5;
	
	public void setCommands(byte nodeId, int keyAttributes, int reportsNumber, int[] commands) throws IOException;
	
	public int getReportsNumber() throws IOException;
	
	public byte[] getSupportedAVCommands(int reportNumber) throws IOException;
	
	public byte[] getSupportedAVCommands() throws IOException;
	
	public byte[] getCachedSupportedAVCommands();
	
	public int[] parseSupportedAVCommands(byte[] params);
}
