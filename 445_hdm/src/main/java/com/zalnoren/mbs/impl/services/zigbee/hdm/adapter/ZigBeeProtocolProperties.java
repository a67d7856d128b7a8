/*
 * Builds two tables for the ZigBee adapter. The first maps each of 25 home device property names
 * to a default value; the second maps the same names to a read-only metadata map. The constructor
 * fills the defaults first and then the metadata, and every default key gets a metadata entry.
 * getProperties hands out the default table itself, while getPropertyMetaData looks up one name in
 * the metadata table. Only code in the same package can construct an instance, and each instance
 * builds its own tables.
 */
package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds default home device properties and meta info for the ZigBee technology.
 * 
 */
public class ZigBeeProtocolProperties {
	/**
	 * default home device properties for the ZigBee adapter
	 */
	private final HashMap/* <String, String> */homeDeviceProps = new HashMap/* <String, String> */(23);
	
	/**
	 * Returns the instance's own HashMap rather than a copy, so anything a caller puts into it is
	 * seen by every later caller on the same instance.
	 */
	public Map/*<String,String> */getProperties() {
		return homeDeviceProps;
	}
	
	/**
	 * meta data for each of the default home device properties
	 */
	private final HashMap/* <String,Map> */propertyMetaInfo;
	
	public Map/*<String,String> */getPropertyMetaData(String propName) {
		// Returns the unmodifiable metadata view for the name, or null when the metadata table has
		// no such key. Every key of getProperties has an entry, so null comes only from names
		// outside that set, such as a misspelled key.
		return (Map/*<String,String>*/) propertyMetaInfo.get(propName);
	}
	
	/**
	 * Package-private, so only classes in this package can create instances.
	 */
	ZigBeeProtocolProperties() {
		// Every default value is the empty string, so callers see the full key set but no preset
		// values.
		homeDeviceProps.put("active.endpoint", "");
		homeDeviceProps.put("device.id", "");
		homeDeviceProps.put("device.name", "");
		homeDeviceProps.put("ieee.address", "");
		homeDeviceProps.put("nwk.address", "");

		homeDeviceProps.put("profile.id", "");
		homeDeviceProps.put("profile.name", "");
		homeDeviceProps.put("input.clusters", "");
		homeDeviceProps.put("output.clusters", "");

		// These connection keys describe the link to the coordinator, as their metadata
		// descriptions below state.
		homeDeviceProps.put("connection.baud.rate", "");
		homeDeviceProps.put("connection.comm.port", "");
		homeDeviceProps.put("connection.keep.request.timeout", "");
		homeDeviceProps.put("connection.keep.child.timeout", "");
		homeDeviceProps.put("connection.friendly.name", "");
		homeDeviceProps.put("connection.pan.id", "");
		homeDeviceProps.put("connection.channel", "");
		
		homeDeviceProps.put("primary.power.source", "");
		homeDeviceProps.put("mobile", "");
		homeDeviceProps.put("strict.poll.control", "");
		homeDeviceProps.put("status.polling.interval", "");
		
		homeDeviceProps.put("firmware.version", "");
		homeDeviceProps.put("firmware.vendor", "");
		homeDeviceProps.put("model", "");
		
		homeDeviceProps.put("controller.id", "");
		homeDeviceProps.put("serial.number", "");
		
		// Sized from the finished default table of 25 entries, which is why the defaults are added
		// first. The size only sets the initial capacity and does not decide which entries are
		// present.
		propertyMetaInfo = new HashMap/* <String, Map> */(homeDeviceProps.size());
		// Each metadata map holds description, resolution and access. The three numeric
		// identifiers also get min and max, and the capacity of 5 or 3 given to each new map
		// matches how many keys it receives.
		HashMap/*<String,String> */propMap = new HashMap/*<String,String> */(5);
		propMap.put("description", "Specifies the active endpoint identifier of the ZigBee home device.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propMap.put("min", "1");
		propMap.put("max", "240");
		// Collections.unmodifiableMap returns a view backed by propMap, so propMap must not change
		// after this point. That is why a new HashMap is created for each following entry instead
		// of clearing and reusing this one.
		propertyMetaInfo.put("active.endpoint", Collections.unmodifiableMap(propMap));
		
		// Limits are stored as strings, so a caller comparing against device.id's bounds of 1 and
		// 32767 must parse them first.
		propMap = new HashMap/*<String,String> */(5);
		propMap.put("description", "Specifies the device identifier of the ZigBee home device.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propMap.put("min", "1");
		propMap.put("max", "32767");
		propertyMetaInfo.put("device.id", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the friendly name of the ZigBee home device.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("device.name", Collections.unmodifiableMap(propMap));
		
		// ieee.address, nwk.address, connection.comm.port, controller.id and
		// connection.friendly.name are the only entries marked mandatory; all the others are
		// optional.
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the unique 64 bit IEEE address of the ZigBee home device.");
		propMap.put("resolution", "mandatory");
		propMap.put("access", "R");
		propertyMetaInfo.put("ieee.address", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the 16-bit network address of the ZigBee home device, unique for the network.");
		propMap.put("resolution", "mandatory");
		propMap.put("access", "R");
		propertyMetaInfo.put("nwk.address", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(5);
		propMap.put("description", "Specifies the application profile identifier of the endpoint of the ZigBee home device.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propMap.put("min", "1");
		propMap.put("max", "32767");
		propertyMetaInfo.put("profile.id", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the application profile name of the endpoint of the ZigBee home device.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("profile.name", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the IDs of the input clusters located on the endpoint. IDs are 16 bit and unique for the application profile.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("input.clusters", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the IDs of the output clusters located on the endpoint. IDs are 16 bit and unique for the application profile.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("output.clusters", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the baud rate of the connection with the coordinator.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("connection.baud.rate", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the comm port of the serial connection with the coordinator.");
		propMap.put("resolution", "mandatory");
		propMap.put("access", "R");
		propertyMetaInfo.put("connection.comm.port", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the maximum amount of time in milliseconds that a coordinator/router will keep an unsent message addressed at a non-responding sleep-capable device.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("connection.keep.request.timeout", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the maximum amount of time in milliseconds that a coordinator/router will keep a non-responding " +
				"sleep-capable device in its children table.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("connection.keep.child.timeout", Collections.unmodifiableMap(propMap));

		// Metadata is inserted in a different order from the defaults, which does not matter for
		// HashMap lookups. Each metadata key must, however, spell its default key exactly for the
		// two tables to pair up.
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies controller identifier. If the given device is not a controller then this property specifies the id of the controller"
				+ " device which should be used to transmit commands to the given home device.");
		propMap.put("resolution", "mandatory");
		propMap.put("access", "R");
		propertyMetaInfo.put("controller.id", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the serial number of the home device.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("serial.number", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the user created friendly name for the connection.");
		propMap.put("resolution", "mandatory");
		propMap.put("access", "R");
		propertyMetaInfo.put("connection.friendly.name", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the Home Device firmware version.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("firmware.version", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the Home Device firmware vendor name.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("firmware.vendor", Collections.unmodifiableMap(propMap));
		
		// model, connection.channel and connection.pan.id carry access RWE and mobile carries RE;
		// every other entry has R.
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the Home Device model.");
		propMap.put("resolution", "optional");
		propMap.put("access", "RWE");
		propertyMetaInfo.put("model", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the Home Device which is likely to be mobile and often be out of reach of the network.");
		propMap.put("resolution", "optional");
		propMap.put("access", "RE");
		propertyMetaInfo.put("mobile", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the current ZigBee channel.");
		propMap.put("resolution", "optional");
		propMap.put("access", "RWE");
		propertyMetaInfo.put("connection.channel", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the PAN ID.");
		propMap.put("resolution", "optional");
		propMap.put("access", "RWE");
		propertyMetaInfo.put("connection.pan.id", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the PollControl policy.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("strict.poll.control", Collections.unmodifiableMap(propMap));
		
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the device pollign interval.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("status.polling.interval", Collections.unmodifiableMap(propMap));
		
		// Last entry; after it the metadata table holds one map for each of the 25 default keys.
		propMap = new HashMap/*<String,String> */(3);
		propMap.put("description", "Specifies the primary power source of the ZigBee home device.");
		propMap.put("resolution", "optional");
		propMap.put("access", "R");
		propertyMetaInfo.put("primary.power.source", Collections.unmodifiableMap(propMap));

	}
	
}
