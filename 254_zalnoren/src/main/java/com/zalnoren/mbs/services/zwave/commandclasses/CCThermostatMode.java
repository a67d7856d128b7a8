/*
 * Defines the thermostat mode class: its identifier, command and mode codes for versions 1 and 2
 * plus two version 3 set modes, the bit layout of the mode byte, and methods to get and set the
 * mode, fetch or read cached supported modes, and decode a mode byte or a supported-modes payload
 * into ints. Version 2 keeps every version 1 command and mode code and adds three modes.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCThermostatMode extends ZWaveCommandClass {
	
	public static final int COMMAND_CLASS_THERMOSTAT_MODE = 0x40;
	
	public static final int THERMOSTAT_MODE_VERSION = 0x01;
	
	/**
	 * Command codes run by value as SET 0x01, GET 0x02, REPORT 0x03, SUPPORTED_GET 0x04,
	 * SUPPORTED_REPORT 0x05, not in the order listed.
	 */
	public static final int THERMOSTAT_MODE_GET = 0x02;
	public static final int THERMOSTAT_MODE_REPORT = 0x03;
	public static final int THERMOSTAT_MODE_SET = 0x01;
	public static final int THERMOSTAT_MODE_SUPPORTED_GET = 0x04;
	public static final int THERMOSTAT_MODE_SUPPORTED_REPORT = 0x05;
	
	/**
	 * The mode occupies the low five bits of the level byte, so mode codes range 0 to 31; e.g.
	 * 0x21 & 0x1F gives 0x01, heat, whatever the reserved bits hold.
	 */
	public static final int THERMOSTAT_MODE_REPORT_LEVEL_MODE_MASK = 0x1F;
	/**
	 * Off is 0x00 and the version 1 codes run consecutively up to 0x0A, auto changeover.
	 */
	public static final int THERMOSTAT_MODE_REPORT_MODE_OFF = 0x00;
	public static final int THERMOSTAT_MODE_REPORT_MODE_HEAT = 0x01;
	public static final int THERMOSTAT_MODE_REPORT_MODE_COOL = 0x02;
	public static final int THERMOSTAT_MODE_REPORT_MODE_AUTO = 0x03;
	public static final int THERMOSTAT_MODE_REPORT_MODE_AUXILIARY_HEAT = 0x04;
	public static final int THERMOSTAT_MODE_REPORT_MODE_RESUME = 0x05;
	public static final int THERMOSTAT_MODE_REPORT_MODE_FAN_ONLY = 0x06;
	public static final int THERMOSTAT_MODE_REPORT_MODE_FURNACE = 0x07;
	public static final int THERMOSTAT_MODE_REPORT_MODE_DRY_AIR = 0x08;
	public static final int THERMOSTAT_MODE_REPORT_MODE_MOIST_AIR = 0x09;
	public static final int THERMOSTAT_MODE_REPORT_MODE_AUTO_CHANGEOVER = 0x0A;
	
	/**
	 * The top three bits are reserved: masking with 0xE0 and shifting right by 5 yields 0 to 7,
	 * e.g. (0x21 & 0xE0) >> 5 = 1; the shift equals the width of the mode field.
	 */
	public static final int THERMOSTAT_MODE_REPORT_LEVEL_RESERVED_MASK = 0xE0;
	public static final int THERMOSTAT_MODE_REPORT_LEVEL_RESERVED_SHIFT = 5;
	
	/**
	 * Set uses the same five-bit layout and the same code for each mode as the report, so a value
	 * above 0x1F does not fit the field, e.g. 0x20 & 0x1F is 0, off.
	 */
	public static final int THERMOSTAT_MODE_SET_LEVEL_MODE_MASK = 0x1F;
	public static final int THERMOSTAT_MODE_SET_MODE_OFF = 0x00;
	public static final int THERMOSTAT_MODE_SET_MODE_HEAT = 0x01;
	public static final int THERMOSTAT_MODE_SET_MODE_COOL = 0x02;
	public static final int THERMOSTAT_MODE_SET_MODE_AUTO = 0x03;
	public static final int THERMOSTAT_MODE_SET_MODE_AUXILIARY_HEAT = 0x04;
	public static final int THERMOSTAT_MODE_SET_MODE_RESUME = 0x05;
	public static final int THERMOSTAT_MODE_SET_MODE_FAN_ONLY = 0x06;
	public static final int THERMOSTAT_MODE_SET_MODE_FURNACE = 0x07;
	public static final int THERMOSTAT_MODE_SET_MODE_DRY_AIR = 0x08;
	public static final int THERMOSTAT_MODE_SET_MODE_MOIST_AIR = 0x09;
	public static final int THERMOSTAT_MODE_SET_MODE_AUTO_CHANGEOVER = 0x0A;
	
	public static final int THERMOSTAT_MODE_SET_LEVEL_RESERVED_MASK = 0xE0;
	public static final int THERMOSTAT_MODE_SET_LEVEL_RESERVED_SHIFT = 5;
	
	public static final int THERMOSTAT_MODE_VERSION_V2 = 0x02;
	
	public static final int THERMOSTAT_MODE_GET_V2 = 0x02;
	public static final int THERMOSTAT_MODE_REPORT_V2 = 0x03;
	public static final int THERMOSTAT_MODE_SET_V2 = 0x01;
	public static final int THERMOSTAT_MODE_SUPPORTED_GET_V2 = 0x04;
	public static final int THERMOSTAT_MODE_SUPPORTED_REPORT_V2 = 0x05;
	
	public static final int THERMOSTAT_MODE_REPORT_LEVEL_MODE_MASK_V2 = 0x1F;
	public static final int THERMOSTAT_MODE_REPORT_MODE_OFF_V2 = 0x00;
	public static final int THERMOSTAT_MODE_REPORT_MODE_HEAT_V2 = 0x01;
	public static final int THERMOSTAT_MODE_REPORT_MODE_COOL_V2 = 0x02;
	public static final int THERMOSTAT_MODE_REPORT_MODE_AUTO_V2 = 0x03;
	public static final int THERMOSTAT_MODE_REPORT_MODE_AUXILIARY_HEAT_V2 = 0x04;
	public static final int THERMOSTAT_MODE_REPORT_MODE_RESUME_V2 = 0x05;
	public static final int THERMOSTAT_MODE_REPORT_MODE_FAN_ONLY_V2 = 0x06;
	public static final int THERMOSTAT_MODE_REPORT_MODE_FURNACE_V2 = 0x07;
	public static final int THERMOSTAT_MODE_REPORT_MODE_DRY_AIR_V2 = 0x08;
	public static final int THERMOSTAT_MODE_REPORT_MODE_MOIST_AIR_V2 = 0x09;
	public static final int THERMOSTAT_MODE_REPORT_MODE_AUTO_CHANGEOVER_V2 = 0x0A;
	/**
	 * Version 2 adds modes 0x0B to 0x0D just after the version 1 range, all still inside the
	 * five-bit field.
	 */
	public static final int THERMOSTAT_MODE_REPORT_MODE_ENERGY_SAVE_HEAT_V2 = 0x0B;
	public static final int THERMOSTAT_MODE_REPORT_MODE_ENERGY_SAVE_COOL_V2 = 0x0C;
	public static final int THERMOSTAT_MODE_REPORT_MODE_AWAY_V2 = 0x0D;
	
	/**
	 * Reserved mask and shift are the same as in version 1.
	 */
	public static final int THERMOSTAT_MODE_REPORT_LEVEL_RESERVED_MASK_V2 = 0xE0;
	public static final int THERMOSTAT_MODE_REPORT_LEVEL_RESERVED_SHIFT_V2 = 5;
	
	public static final int THERMOSTAT_MODE_SET_LEVEL_MODE_MASK_V2 = 0x1F;
	public static final int THERMOSTAT_MODE_SET_MODE_OFF_V2 = 0x00;
	public static final int THERMOSTAT_MODE_SET_MODE_HEAT_V2 = 0x01;
	public static final int THERMOSTAT_MODE_SET_MODE_COOL_V2 = 0x02;
	public static final int THERMOSTAT_MODE_SET_MODE_AUTO_V2 = 0x03;
	public static final int THERMOSTAT_MODE_SET_MODE_AUXILIARY_HEAT_V2 = 0x04;
	public static final int THERMOSTAT_MODE_SET_MODE_RESUME_V2 = 0x05;
	public static final int THERMOSTAT_MODE_SET_MODE_FAN_ONLY_V2 = 0x06;
	public static final int THERMOSTAT_MODE_SET_MODE_FURNACE_V2 = 0x07;
	public static final int THERMOSTAT_MODE_SET_MODE_DRY_AIR_V2 = 0x08;
	public static final int THERMOSTAT_MODE_SET_MODE_MOIST_AIR_V2 = 0x09;
	public static final int THERMOSTAT_MODE_SET_MODE_AUTO_CHANGEOVER_V2 = 0x0A;
	public static final int THERMOSTAT_MODE_SET_MODE_ENERGY_SAVE_HEAT_V2 = 0x0B;
	public static final int THERMOSTAT_MODE_SET_MODE_ENERGY_SAVE_COOL_V2 = 0x0C;
	public static final int THERMOSTAT_MODE_SET_MODE_AWAY_V2 = 0x0D;
	
	public static final int THERMOSTAT_MODE_SET_LEVEL_RESERVED_MASK_V2 = 0xE0;
	public static final int THERMOSTAT_MODE_SET_LEVEL_RESERVED_SHIFT_V2 = 5;
	
	/**
	 * These two version 3 codes exist only on the set side in this interface; 0x0F lies between
	 * the version 2 range and 0x1F.
	 */
	public static final int THERMOSTAT_MODE_SET_MODE_FULL_POWER_V3 = 0x0F;
	/**
	 * 0x1F equals the mode mask itself, the largest code the five-bit field can hold.
	 */
	public static final int THERMOSTAT_MODE_SET_MODE_MANUFACTURER_SPECIFIC_V3 = 0x1F;
	
	/** Get the Thermostat Mode. */
	public int getMode() throws IOException;
	
	/** Set the Thermostat Mode. */
	public void setMode(int mode) throws IOException;
	
	/**
	 * A mode byte with any reserved bit set is negative as a Java byte, e.g. 0xE3 is -29, yet -29
	 * & 0x1F still gives 3, auto.
	 */
	public int parseMode(byte mode);
	
	/**
	 * Declares no IOException, unlike getSupportedModes.
	 */
	public byte[] getCachedSupportedModes();
	
	/**
	 * This method gets the Thermostat Supported Modes.
	 * <p>
	 * The bits are set to 0 where there are gaps in the supported modes.
	 *
	 */
	public byte[] getSupportedModes() throws IOException;
	
	/**
	 * This method parses the supported modes as array of integers.
	 * 
	 * @param params.
	 * @return array of supported modes.
	 */
	public int[] parseSupportedModes(byte[] params);
}
