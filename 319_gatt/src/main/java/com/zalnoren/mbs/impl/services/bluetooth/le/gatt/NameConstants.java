/*
 * Turns 16-bit Bluetooth SIG assigned numbers, written as four uppercase hex digits, into readable
 * names for services, characteristics and descriptors. The three static blocks fill the tables
 * once, when the class is first loaded, so every later lookup sees the full set.
 * BaseCharacteristic.getAssignedName reads charNames by the characteristic's UUID string and falls
 * back to the wrapped characteristic's own name when no entry matches. Lookups are exact string
 * matches, so a key must be spelled the same way the UUID source spells it.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt;

import java.util.Hashtable;

public class NameConstants {
	/**
	 * Service names keyed by the short service UUID, for example "180F" maps to "Battery Service".
	 * The field is public, static and not final, so any code can add, replace or remove entries at
	 * run time and every later lookup sees the change; Hashtable rejects null keys and values with
	 * NullPointerException.
	 */
	public static Hashtable<String, String> serviceNames = new Hashtable<String, String>();
	/**
	 * Characteristic names keyed the same way; this is the table getAssignedName consults, so
	 * "2A19" yields "Battery Level" while a lowercase "2a19" finds nothing and the caller falls
	 * back to the wrapped characteristic's name.
	 */
	public static Hashtable<String, String> charNames = new Hashtable<String, String>();
	/**
	 * Descriptor names keyed by short UUID; it also holds the attribute-type numbers for GATT
	 * declarations, which share the same four-digit key form.
	 */
	public static Hashtable<String, String> descrNames = new Hashtable<String, String>();

	static {
		// Each entry is an independent put, so their order does not matter; a second put with an
		// existing key would silently replace the earlier name.
		serviceNames.put("1811", "Alert Notification Service");
		serviceNames.put("180F", "Battery Service");
		serviceNames.put("1810", "Blood Pressure");
		serviceNames.put("1805", "Current Time Service");
		serviceNames.put("1818", "Cycling Power");
		serviceNames.put("1816", "Cycling Speed and Cadence");
		serviceNames.put("180A", "Device Information");
		serviceNames.put("1800", "Generic Access");
		serviceNames.put("1801", "Generic Attribute");
		serviceNames.put("1808", "Glucose");
		serviceNames.put("1809", "Health Thermometer");
		serviceNames.put("180D", "Heart Rate");
		serviceNames.put("1812", "Human Interface Device");
		serviceNames.put("1802", "Immediate Alert");
		serviceNames.put("1803", "Link Loss");
		serviceNames.put("1819", "Location and Navigation");
		serviceNames.put("1807", "Next DST Change Service");
		serviceNames.put("180E", "Phone Alert Status Service");
		serviceNames.put("1806", "Reference Time Update Service");
		serviceNames.put("1814", "Running Speed and Cadence");
		serviceNames.put("1813", "Scan Parameters");
		serviceNames.put("1804", "Tx Power");
	}

	static {
		// Keys run from 2A00 to 2A6B, but not every number in that range is present; a
		// characteristic whose UUID is missing here simply gets no name from this table.
		charNames.put("2A43", "Alert Category ID");
		charNames.put("2A42", "Alert Category ID Bit Mask");
		charNames.put("2A06", "Alert Level");
		charNames.put("2A44", "Alert Notification Control Point");
		charNames.put("2A3F", "Alert Status");
		charNames.put("2A01", "Appearance");
		charNames.put("2A19", "Battery Level");
		charNames.put("2A49", "Blood Pressure Feature");
		charNames.put("2A35", "Blood Pressure Measurement");
		charNames.put("2A38", "Body Sensor Location");
		charNames.put("2A22", "Boot Keyboard Input Report");
		charNames.put("2A32", "Boot Keyboard Output Report");
		charNames.put("2A33", "Boot Mouse Input Report");
		charNames.put("2A5C", "CSC Feature");
		charNames.put("2A5B", "CSC Measurement");
		charNames.put("2A2B", "Current Time");
		charNames.put("2A66", "Cycling Power Control Point");
		charNames.put("2A65", "Cycling Power Feature");
		charNames.put("2A63", "Cycling Power Measurement");
		charNames.put("2A64", "Cycling Power Vector");
		charNames.put("2A08", "Date Time");
		charNames.put("2A0A", "Day Date Time");
		charNames.put("2A09", "Day of Week");
		charNames.put("2A00", "Device Name");
		charNames.put("2A0D", "DST Offset");
		charNames.put("2A0C", "Exact Time 256");
		charNames.put("2A26", "Firmware Revision String");
		charNames.put("2A51", "Glucose Feature");
		charNames.put("2A18", "Glucose Measurement");
		charNames.put("2A34", "Glucose Measurement Context");
		charNames.put("2A27", "Hardware Revision String");
		charNames.put("2A39", "Heart Rate Control Point");
		charNames.put("2A37", "Heart Rate Measurement");
		charNames.put("2A4C", "HID Control Point");
		charNames.put("2A4A", "HID Information");
		charNames.put("2A2A", "IEEE 11073-20601 Regulatory Certification Data List");
		charNames.put("2A36", "Intermediate Cuff Pressure");
		charNames.put("2A1E", "Intermediate Temperature");
		charNames.put("2A6B", "LN Control Point");
		charNames.put("2A6A", "LN Feature");
		charNames.put("2A0F", "Local Time Information");
		charNames.put("2A67", "Location and Speed");
		charNames.put("2A29", "Manufacturer Name String");
		charNames.put("2A21", "Measurement Interval");
		charNames.put("2A24", "Model Number String");
		charNames.put("2A68", "Navigation");
		charNames.put("2A46", "New Alert");
		charNames.put("2A04", "Peripheral Preferred Connection Parameters");
		charNames.put("2A02", "Peripheral Privacy Flag");
		charNames.put("2A50", "PnP ID");
		charNames.put("2A69", "Position Quality");
		charNames.put("2A4E", "Protocol Mode");
		charNames.put("2A03", "Reconnection Address");
		charNames.put("2A52", "Record Access Control Point");
		charNames.put("2A14", "Reference Time Information");
		charNames.put("2A4D", "Report");
		charNames.put("2A4B", "Report Map");
		charNames.put("2A40", "Ringer Control Point");
		charNames.put("2A41", "Ringer Setting");
		charNames.put("2A54", "RSC Feature");
		charNames.put("2A53", "RSC Measurement");
		charNames.put("2A55", "SC Control Point");
		charNames.put("2A4F", "Scan Interval Window");
		charNames.put("2A31", "Scan Refresh");
		charNames.put("2A5D", "Sensor Location");
		charNames.put("2A25", "Serial Number String");
		charNames.put("2A05", "Service Changed");
		charNames.put("2A28", "Software Revision String");
		charNames.put("2A47", "Supported New Alert Category");
		charNames.put("2A48", "Supported Unread Alert Category");
		charNames.put("2A23", "System ID");
		charNames.put("2A1C", "Temperature Measurement");
		charNames.put("2A1D", "Temperature Type");
		charNames.put("2A12", "Time Accuracy");
		charNames.put("2A13", "Time Source");
		charNames.put("2A16", "Time Update Control Point");
		charNames.put("2A17", "Time Update State");
		charNames.put("2A11", "Time with DST");
		charNames.put("2A0E", "Time Zone");
		charNames.put("2A07", "Tx Power Level");
		charNames.put("2A45", "Unread Alert Status");
	}

	static {
		// The keys 2901, 2902, 2904 and 2906 are also the ones BaseCharacteristic registers
		// wrapper classes for, so those descriptors get both a name here and a typed
		// implementation there.
		descrNames.put("2900", "Characteristic Extended Properties");
		descrNames.put("2901", "Characteristic User Description");
		descrNames.put("2902", "Client Characteristic Configuration");
		descrNames.put("2903", "Server Characteristic Configuration");
		descrNames.put("2904", "Characteristic Presentation Format");
		descrNames.put("2905", "Characteristic Aggregate Format");
		descrNames.put("2906", "Valid Range");
		descrNames.put("2907", "External Report Reference");
		descrNames.put("2908", "Report Reference");

		// These four keys identify attribute declarations rather than descriptors; keeping them
		// here lets one map cover every 28xx and 29xx number listed.
		descrNames.put("2803", "GATT Characteristic Declaration");
		descrNames.put("2802", "GATT Include Declaration");
		descrNames.put("2800", "GATT Primary Service Declaration");
		descrNames.put("2801", "GATT Secondary Service Declaration");
	}

}
