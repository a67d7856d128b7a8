/*
 * Maps Z-Wave device type codes to readable names through three lookup tables filled once in the
 * static block: an array for basic types, a map for generic classes, and a map for specific
 * classes keyed by the generic and specific codes packed into one int. The generic and specific
 * getters mask their inputs to one byte before looking up, and every getter falls back to
 * "Unknown" when a code has no entry. isRoutingSlave compares a node's basic type with the routing
 * slave constant of ZWaveDevice.
 */
package com.zalnoren.mbs.services.zwave;

import java.util.HashMap;
import java.util.Map;

/**
 * Readable names of the Z-Wave basic, generic and specific device types of a node (see
 * {@link ZWaveDevice#getBasicType()}, {@link ZWaveDevice#getGenericClass()} and
 * {@link ZWaveDevice#getSpecificClass()}), and the type checks the controller makes.
 */
public final class ZWaveDevUtils {

	/**
	 * Indexed by the basic type value itself, so index 0 also serves as the fallback name for any
	 * value outside the table.
	 */
	private static final String[] BASIC_TYPES = { "Unknown", "Controller", "Static Controller", "Slave", "Routing Slave" };

	/**
	 * Generic class names keyed by the class code (0..255); only generic() writes to it, and it is
	 * called only from the static block.
	 */
	private static final Map<Integer, String> GENERIC_TYPES = new HashMap<Integer, String>();

	/** specific type names, keyed by generic type << 8 | specific type */
	private static final Map<Integer, String> SPECIFIC_TYPES = new HashMap<Integer, String>();

	static {
		// Both maps are filled during class initialization, before any getter can run, so
		// afterwards they are only read.
		generic(0x01, "Generic Controller");
		generic(0x02, "Static Controller");
		generic(0x03, "AV Control Point");
		generic(0x04, "Display");
		generic(0x05, "Network Extender");
		generic(0x06, "Appliance");
		generic(0x07, "Notification Sensor");
		generic(0x08, "Thermostat");
		generic(0x09, "Window Covering");
		generic(0x0F, "Repeater Slave");
		generic(0x10, "Binary Switch");
		generic(0x11, "Multilevel Switch");
		generic(0x12, "Remote Switch");
		generic(0x13, "Toggle Switch");
		generic(0x15, "Z/IP Node");
		generic(0x16, "Ventilation");
		generic(0x17, "Security Panel");
		generic(0x18, "Wall Controller");
		generic(0x20, "Binary Sensor");
		generic(0x21, "Multilevel Sensor");
		generic(0x30, "Pulse Meter");
		generic(0x31, "Meter");
		generic(0x40, "Entry Control");
		generic(0x50, "Semi Interoperable");
		generic(0xA1, "Alarm Sensor");
		generic(0xFF, "Non Interoperable");

		// Specific names are registered per generic class, so one specific code names different
		// devices: 0x01 is "Portable Remote Controller" under generic 0x01 but "Door Lock" under
		// 0x40.
		specific(0x01, 0x01, "Portable Remote Controller");
		specific(0x01, 0x02, "Portable Scene Controller");
		specific(0x01, 0x03, "Portable Installer Tool");
		specific(0x01, 0x04, "Remote Control AV");
		specific(0x01, 0x06, "Remote Control Simple");
		specific(0x02, 0x01, "PC Controller");
		specific(0x02, 0x02, "Scene Controller");
		specific(0x02, 0x03, "Static Installer Tool");
		specific(0x02, 0x04, "Set Top Box");
		specific(0x02, 0x05, "Sub System Controller");
		specific(0x02, 0x06, "TV");
		specific(0x02, 0x07, "Gateway");
		specific(0x07, 0x01, "Notification Sensor");
		specific(0x08, 0x01, "Thermostat Heating");
		specific(0x08, 0x02, "Thermostat General");
		specific(0x08, 0x03, "Setback Schedule Thermostat");
		specific(0x08, 0x04, "Setpoint Thermostat");
		specific(0x08, 0x05, "Setback Thermostat");
		specific(0x08, 0x06, "Thermostat General V2");
		specific(0x09, 0x01, "Simple Window Covering");
		specific(0x0F, 0x01, "Repeater Slave");
		specific(0x0F, 0x02, "Virtual Node");
		specific(0x10, 0x01, "Power Switch Binary");
		specific(0x10, 0x03, "Scene Switch Binary");
		specific(0x10, 0x04, "Power Strip");
		specific(0x10, 0x05, "Siren");
		specific(0x10, 0x06, "Valve Open/Close");
		specific(0x10, 0x07, "Irrigation Controller");
		specific(0x11, 0x01, "Power Switch Multilevel");
		specific(0x11, 0x03, "Motor Multiposition");
		specific(0x11, 0x04, "Scene Switch Multilevel");
		specific(0x11, 0x05, "Class A Motor Control");
		specific(0x11, 0x06, "Class B Motor Control");
		specific(0x11, 0x07, "Class C Motor Control");
		specific(0x11, 0x08, "Fan Switch");
		specific(0x12, 0x01, "Switch Remote Binary");
		specific(0x12, 0x02, "Switch Remote Multilevel");
		specific(0x12, 0x03, "Switch Remote Toggle Binary");
		specific(0x12, 0x04, "Switch Remote Toggle Multilevel");
		specific(0x13, 0x01, "Switch Toggle Binary");
		specific(0x13, 0x02, "Switch Toggle Multilevel");
		specific(0x16, 0x01, "Residential Heat Recovery Ventilation");
		specific(0x17, 0x01, "Zoned Security Panel");
		specific(0x18, 0x01, "Basic Wall Controller");
		specific(0x20, 0x01, "Routing Sensor Binary");
		specific(0x21, 0x01, "Routing Sensor Multilevel");
		specific(0x21, 0x02, "Chimney Fan");
		specific(0x30, 0x01, "Pulse Meter");
		specific(0x31, 0x01, "Simple Meter");
		specific(0x31, 0x02, "Advanced Energy Control");
		specific(0x31, 0x03, "Whole Home Meter Simple");
		specific(0x40, 0x01, "Door Lock");
		specific(0x40, 0x02, "Advanced Door Lock");
		specific(0x40, 0x03, "Secure Keypad Door Lock");
		specific(0x40, 0x04, "Secure Keypad Door Lock Deadbolt");
		specific(0x40, 0x05, "Secure Door");
		specific(0x40, 0x06, "Secure Gate");
		specific(0x40, 0x07, "Secure Barrier Add-on");
		specific(0x40, 0x08, "Secure Barrier Open Only");
		specific(0x40, 0x09, "Secure Barrier Close Only");
		specific(0x40, 0x0A, "Secure Lockbox");
		specific(0x40, 0x0B, "Secure Keypad");
		specific(0x50, 0x01, "Energy Production");
		specific(0xA1, 0x01, "Basic Routing Alarm Sensor");
		specific(0xA1, 0x02, "Routing Alarm Sensor");
		specific(0xA1, 0x03, "Basic Zensor Net Alarm Sensor");
		specific(0xA1, 0x04, "Zensor Net Alarm Sensor");
		specific(0xA1, 0x05, "Advanced Zensor Net Alarm Sensor");
		specific(0xA1, 0x06, "Basic Routing Smoke Sensor");
		specific(0xA1, 0x07, "Routing Smoke Sensor");
		specific(0xA1, 0x08, "Basic Zensor Net Smoke Sensor");
		specific(0xA1, 0x09, "Zensor Net Smoke Sensor");
		specific(0xA1, 0x0A, "Advanced Zensor Net Smoke Sensor");
		specific(0xA1, 0x0B, "Alarm Sensor");
	}

	private static void generic(int generic, String name) {
		GENERIC_TYPES.put(generic, name);
	}

	private static void specific(int generic, int specific, String name) {
		// Packs the pair into one key, with the generic code in the high byte and the specific
		// code in the low byte; e.g. generic 0x40 with specific 0x03 gives 0x4003 (16387). The
		// shift binds tighter than |, so no parentheses are needed.
		SPECIFIC_TYPES.put(generic << 8 | specific, name);
	}

	private ZWaveDevUtils() {
	}

	/** @return the name of a basic device type */
	public static String getBasicTypeString(int basicType) {
		// Only 1..4 find a name; 0, 5 or any negative value gives "Unknown". Unlike the other
		// getters the input is not masked, so a sign-extended byte stays negative and falls back.
		return basicType > 0 && basicType < BASIC_TYPES.length ? BASIC_TYPES[basicType] : BASIC_TYPES[0];
	}

	/** @return the name of a generic device class */
	public static String getGenericTypeString(int genericType) {
		// Masking keeps only the low byte, so a byte passed in sign-extended as -95 (0xA1) finds
		// "Alarm Sensor", and so would 0x1A1.
		String name = GENERIC_TYPES.get(genericType & 0xFF);
		return name != null ? name : "Unknown";
	}

	/** @return the name of a specific device class of a generic device class (0 is "Not Used") */
	public static String getSpecificTypeString(int genericType, int specificType) {
		// A zero specific code is answered before the lookup, whatever the generic class; no table
		// entry has a zero low byte anyway.
		if ((specificType & 0xFF) == 0) {
			return "Not Used";
		}
		// Builds the same key as specific(): generic 0x21 with specific 0x02 gives 0x2102,
		// "Chimney Fan"; an unregistered pair such as 0x21 with 0x03 yields "Unknown".
		String name = SPECIFIC_TYPES.get((genericType & 0xFF) << 8 | (specificType & 0xFF));
		return name != null ? name : "Unknown";
	}

	/** @return whether the node is a routing slave, the basic type that routes can be assigned to */
	public static boolean isRoutingSlave(ZWaveDevice dev) {
		// dev must not be null; only the basic type is compared, so the generic and specific
		// classes play no part.
		return dev.getBasicType() == ZWaveDevice.BASIC_DEVICE_TYPE_ROUTING_SLAVE;
	}
}
