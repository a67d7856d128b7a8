package com.zalnoren.mbs.services.zigbee.zcl.hvac;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Thermostat User Interface Configuration cluster.
 * 
 */
@ProviderType
public interface ThermostatUserInterfaceConfiguration {
	/**
	 * Thermostat User Interface Configuration cluster id.
	 */
	int ID = 0x0204;
	
	/*
	 * Attribute IDs
	 */
	
	/**
	 * Temperature display mode.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int TEMPERATURE_DISPLAY_MODE = 0x0000;

	/**
	 * Keypad lockout.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int KEYPAD_LOCKOUT = 0x0001;

	/**
	 * Schedule programming visibility.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int SCHEDULE_PROGRAMMING_VISIBILITY = 0x0002;

	/*
	 * Attributes values
	 */

	/**
	 * Temperature display mode.
	 */
	/**
	 * Temperature is in Celsius in format x.y
	 */
	int TEMPERATURE_DISPLAY_MODE_CELSIUS = 0x00;
	/**
	 * Temperature is in Fahrenheit in format x.y
	 */
	int TEMPERATURE_DISPLAY_MODE_FAHRENHEIT = 0x01;

	/**
	 * Keypad lockout.
	 */
	/**
	 * No keypad lockout
	 */
	int KEYPAD_LOCKOUT_NO = 0x00;
	/**
	 * Level 1 - no operation possible
	 * Allow the user to access ON/OFF button only
	 */
	int KEYPAD_LOCKOUT_LEVEL_1 = 0x01;
	/**
	 * Level 2 - increased lockout.
	 * Allow the user to access ON/OFF, UP and DOWN buttons.
	 */
	int KEYPAD_LOCKOUT_LEVEL_2 = 0x02;
	/**
	 * Level 3 - decreased lockout.
	 * Allow the user to access ON/OFF, LEFT, RIGHT, UP, DOWN and SELECT buttons.
	 */
	int KEYPAD_LOCKOUT_LEVEL_3 = 0x03;
	/**
	 * Level 4 - very decreased lockout.
	 * Allow the user to access all buttons, except the MENU one.
	 */
	int KEYPAD_LOCKOUT_LEVEL_4 = 0x04;
	/**
	 * Level 5 - total lockout (user will have no reaction when pressing any button).
	 * Allow the user to access all buttons.
	 */
	int KEYPAD_LOCKOUT_LEVEL_5 = 0x05;
}
