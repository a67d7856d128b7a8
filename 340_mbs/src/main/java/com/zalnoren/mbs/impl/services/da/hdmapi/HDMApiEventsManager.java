/*
 * Turns events from the home device and home zone topics into readable log lines. logEvent matches
 * the event topic against a fixed set of device, device class object and zone topics, reads that
 * topic's properties and writes one message, choosing debug event logging for post events and info
 * or DCO cache logging otherwise. The static helpers getStatusString and getErrorString render
 * numeric status and error codes as a number plus a name, and logEvent uses them for status
 * property changes. The boolean result tells the caller whether the topic was recognised.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.ApiEventsManager;

import org.osgi.service.event.Event;

public class HDMApiEventsManager implements ApiEventsManager {
	
	/**
	 * Text representation of the status REMOVED.
	 */
	private static final String TXT_STATUS_REMOVED = "-1 (REMOVED)";
	
	/**
	 * Text representation of the status NOT_INITIALIZED.
	 */
	private static final String TXT_STATUS_NOT_INITIALIZED = "0 (NOT_INITIALIZED)";

	/**
	 * Text representation of the status OFFLINE.
	 */
	private static final String TXT_STATUS_OFFLINE = "1 (OFFLINE)";
	
	/**
	 * Text representation of the status ONLINE.
	 */
	private static final String TXT_STATUS_ONLINE = "2 (ONLINE)";
	
	/**
	 * Text representation of the status INITIALIZING.
	 */
	private static final String TXT_STATUS_INITIALIZING = "5 (INITIALIZING)";
	
	/**
	 * Text representation of the status NOT_CONFIGURED.
	 */
	private static final String TXT_STATUS_NOT_CONFIGURED = "6 (NOT_CONFIGURED)";
	
	/**
	 * Text representation of the status REMOVING.
	 */
	private static final String TXT_STATUS_REMOVING = "7 (REMOVING)";
	
	/**
	 * Text representation of the status FIRMWARE_UPDATING.
	 */
	private static final String TXT_STATUS_FIRMWARE_UPDATING = "8 (FIRMWARE_UPDATING)";

	/**
	 * @see com.zalnoren.mbs.impl.services.da.internal.ApiEventsManager#logEvent(Event, boolean)
	 */
	public boolean logEvent(Event event, boolean postEvent) {
		// Topics are compared one after another and the first match logs and returns true; a topic
		// not in the list falls through to return false so the caller knows nothing was logged.
		String topic = event.getTopic();
		
		// In the device branches the postEvent flag picks the channel: a post event is logged only
		// when debug event logging is on, while the other form goes to infoDevices with no flag
		// check. Device events read their identifier from the upper case UID property.
		if (topic.equals("com/zalnoren/mbs/services/hdm/home_device_added")) {
			String uid = (String) event.getProperty("UID");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - Home device is added with UID '" + uid + '\'');
				}
			} else {
				HDMApiLog.infoDevices("Home device is added with UID '" + uid + '\'');
			}
			return true;
		}
		if (topic.equals("com/zalnoren/mbs/services/hdm/home_device_readded")) {
			String uid = (String) event.getProperty("UID");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - Home device is re-added with UID '" + uid + '\'');
				}
			} else {
				HDMApiLog.infoDevices("Home device is re-added with UID '" + uid + '\'');
			}
			return true;
		}
		if (topic.equals("com/zalnoren/mbs/services/hdm/home_device_removed")) {
			String uid = (String) event.getProperty("UID");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - Home device is removed with UID '" + uid + '\'');
				}
			} else {
				HDMApiLog.infoDevices("Home device is removed with UID '" + uid + '\'');
			}
			return true;
		}
		
		if (topic.equals("com/zalnoren/mbs/services/hdm/dco_added")) {
			String uid = (String) event.getProperty("UID");
			// The device class arrives as a String array under event.device.class and is joined by
			// CommonUtility.arrayToString for the message.
			String [] dc = (String []) (String []) event.getProperty("event.device.class");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - The device class '" + 
										CommonUtility.arrayToString(dc) + "' is added to the home device '" + uid + '\'');
				}
			} else {
				HDMApiLog.infoDevices("The device class '" + 
									CommonUtility.arrayToString(dc) + "' is added to the home device '" + uid + '\'');
			}
			return true;
		}
		if (topic.equals("com/zalnoren/mbs/services/hdm/dco_removed")) {
			String uid = (String) event.getProperty("UID");
			String [] dc = (String []) event.getProperty("event.device.class");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - The device class '" + 
										CommonUtility.arrayToString(dc) + "' is removed from the home device '" + uid + '\'');
				}
			} else {
				HDMApiLog.infoDevices("The device class '" + 
									CommonUtility.arrayToString(dc) + "' is removed from the home device '" + uid + '\'');
			}
			return true;
		}
		if (topic.equals("com/zalnoren/mbs/services/hdm/home_device_property_changed")) {
			String uid = (String) event.getProperty("UID");
			
			String property = (String) event.getProperty("event.home.device.property.name");
			Object value = event.getProperty("event.home.device.property.value");
			// Status changes carry an Integer code that is turned into text, so the value must be
			// a non-null Integer or the cast or unboxing throws. An optional error.code is
			// appended, for example status 1 with code 2007 and message timeout reads 1 (OFFLINE)
			// with error 2007 (DEVICE_COMMUNICATION_ERROR) timeout.
			if ("status".equals(property)) {
				value = getStatusString(((Integer) value).intValue());
				Integer errorCode = (Integer) event.getProperty("error.code");
				String errorMessage = (String) event.getProperty("error.message");
				if (errorCode != null) {
					value = value + " with error " + getErrorString(errorCode.intValue(), errorMessage);
				}
			} else {
				// Any other property value is wrapped in single quotes; String.valueOf turns a
				// null value into the text null, so the message reads 'null'.
				value = '\'' + String.valueOf(value) + '\'';
			}
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - The '" + property + "' of home device '" + uid + "' is changed to " + value);
				}
			} else {
				HDMApiLog.infoDevices("The '" + property + "' of home device '" + uid + "' is changed to " + value);
			}
			return true;
		}
		if (topic.equals("com/zalnoren/mbs/services/hdm/dco_property_changed")) {
			// Unlike the other branches, this one builds its message only when DCO cache or event
			// debugging is enabled, yet it returns true even when neither is, so the topic counts
			// as handled with no log line. Once inside, postEvent alone chooses debugEvents or
			// debugDCOCache, whichever flag opened the block.
			if (HDMApiLog.getDebugDCOCache() || HDMApiLog.getDebugEvents()) {
				String uid = (String) event.getProperty("UID");
				String [] dc = (String []) event.getProperty("event.device.class");
				String property =
					(String) event.getProperty("event.device.class.object.property.name");
				Object value = event.getProperty("event.device.class.object.property.value");
				
				if (postEvent) {
					HDMApiLog.debugEvents("Post event - The property '" + 
										property + "' is changed to '" + value + 
										"' of device class '" + CommonUtility.arrayToString(dc) + "' " +
										"from the home device '" + uid + '\'');
				} else {
					HDMApiLog.debugDCOCache("The property '" + property + "' is changed to '" + 
											value + "' of device class '" + CommonUtility.arrayToString(dc) + "' " +
											"from the home device '" + uid + '\'');
				}
			}
			return true;
		}
		if (topic.equals("com/zalnoren/mbs/services/hdm/zones/home_zone_added")) {
			// Zone events read their identifier from the lower case uid property rather than UID,
			// and their non-post messages go to infoZones.
			String uid = (String)  event.getProperty("uid");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - Home zone is added with UID '" + uid + '\'');
				}
			} else {
				HDMApiLog.infoZones("Home zone is added with UID '" + uid + '\'');
			}
			return true;
		}
		
		if (topic.equals("com/zalnoren/mbs/services/hdm/zones/home_zone_removed")) {
			String uid = (String)  event.getProperty("uid");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - Home zone is removed with UID '" + uid + '\'');
				}
			} else {
				HDMApiLog.infoZones("Home zone is removed with UID '" + uid + '\'');
			}
			return true;
		}
		
		if (topic.equals("com/zalnoren/mbs/services/hdm/zones/child_zone_added")) {
			String uid =
				(String) event.getProperty("uid");
			String childZoneUID =
				(String) event.getProperty("event.child.home.zone.uid");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - Home zone '" + childZoneUID + "' is added as child of home zone '" + uid + '\'');
				}
			} else {
				HDMApiLog.infoZones("Home zone '" + childZoneUID + "' is added as child of home zone '" + uid + '\'');
			}
			return true;
		}
		
		if (topic.equals("com/zalnoren/mbs/services/hdm/zones/child_zone_removed")) {
			String uid = (String) event.getProperty("uid");
			String childZoneUID =
				(String) event.getProperty("event.child.home.zone.uid");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - Home zone '" + childZoneUID + "' is removed as child of home zone '" + uid + '\'');
				}
			} else {
				HDMApiLog.infoZones("Home zone '" + childZoneUID + "' is removed as child of home zone '" + uid + '\'');
			}
			return true;
		}
		
		if (topic.equals("com/zalnoren/mbs/services/hdm/zones/home_zone_device_added")) {
			String uid =
				(String) event.getProperty("uid");
			String deviceUID =
				(String) event.getProperty("event.home.device.uid");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - Home device '" + deviceUID + "' is added to home zone '" + uid + '\'');
				}
			} else {
				HDMApiLog.infoZones("Home device '" + deviceUID + "' is added to home zone '" + uid + '\'');
			}
			return true;
		}
		
		if (topic.equals("com/zalnoren/mbs/services/hdm/zones/home_zone_device_removed")) {
			String uid = (String) event.getProperty("uid");
			String deviceUID =
				(String) event.getProperty("event.home.device.uid");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - Home device '" + deviceUID + "' is removed of home zone '" + uid + '\'');
				}
			} else {
				HDMApiLog.infoZones("Home device '" + deviceUID + "' is removed of home zone '" + uid + '\'');
			}
			return true;
		}
		
		if (topic.equals("com/zalnoren/mbs/services/hdm/zones/home_zone_name_changed")) {
			String uid = (String) event.getProperty("uid");
			String name =
				(String) event.getProperty("name");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - The name of home zone '" + uid + "' is changed to '" + name + '\'');
				}
			} else {
				HDMApiLog.infoZones("The name of home zone '" + uid + "' is changed to '" + name + '\'');
			}
			return true;
		}
		
		if (topic.equals("com/zalnoren/mbs/services/hdm/zones/home_zone_type_changed")) {
			String uid =
				(String) event.getProperty("uid");
			String type[] =
				(String[]) event.getProperty("type");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - The types of home zone '" + uid + "' are changed to '" +
										CommonUtility.arrayToString(type) + '\'');
				}
			} else {
				HDMApiLog.infoZones("The types of home zone '" + uid + "' are changed to '" + 
								CommonUtility.arrayToString(type) + '\'');
			}
			return true;
		}
		
		if (topic.equals("com/zalnoren/mbs/services/hdm/zones/home_zone_internal_flag_changed")) {
			String uid = (String) event.getProperty("uid");
			Boolean internal =
				(Boolean) event.getProperty("internal");
			if (postEvent) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("Post event - The home zone '" + uid + "' is marked as " +
										(internal.booleanValue() ? "internal" : "not internal"));
				}
			} else {
				HDMApiLog.infoZones("The home zone '" + uid + "' is marked as " +
								(internal.booleanValue() ? "internal" : "not internal"));
			}
			return true;
		}
		
		// Reached only when no topic above matched.
		return false;
	}

	/**
	 * Maps a device status code to its number followed by the status name, for example 2 gives 2
	 * (ONLINE); codes without a case, such as 3 or 4, come back as the bare number, so the result
	 * is never null.
	 */
	public static String getStatusString(int value) {
		switch(value) {
			case -1:
				return TXT_STATUS_REMOVED;
			
			case 0:
				return TXT_STATUS_NOT_INITIALIZED;
			
			case 1:
				return TXT_STATUS_OFFLINE;
			
			case 2:
				return TXT_STATUS_ONLINE;
				
			case 5:
				return TXT_STATUS_INITIALIZING;
				
			case 6:
				return TXT_STATUS_NOT_CONFIGURED;
				
			case 7:
				return TXT_STATUS_REMOVING;
				
			case 8:
				return TXT_STATUS_FIRMWARE_UPDATING;
				
			default:
				return String.valueOf(value);
		}
	}
	
	/**
	 * Builds the code, then a bracketed name for the nine listed codes, then a space and the
	 * message when one is given. For example 2004 with a null message gives 2004 (DEVICE_BROKEN),
	 * while an unlisted code 2001 with message x gives 2001 x.
	 */
	public static String getErrorString(int errorCode, String errorMessage) {
		// The capacity of 64 is only a starting size; the buffer grows for longer messages.
		StringBuffer builder = new StringBuffer(64);
		builder.append(errorCode);
	
		// There is no default branch, so an unlisted code leaves only the number in the buffer.
		switch(errorCode) {
			case 2004 :
				builder.append(" (DEVICE_BROKEN)");
				break;
			
			case 2014 :
				builder.append(" (DEVICE_REMOVED_LOCALLY)");
				break;
				
			case 2002 :
				builder.append(" (DEVICE_NOT_ACCESSIBLE)");
				break;
			
			case 2007 :
				builder.append(" (DEVICE_COMMUNICATION_ERROR)");
				break;
				
			case 2006 :
				builder.append(" (DEVICE_DATA_INSUFFICIENT)");
				break;
				
			case 2008 :
				builder.append(" (NO_PROTOCOL_ADAPTER)");
				break;
				
			case 2009 :
				builder.append(" (IN_DUTY_CYCLE)");
				break;
				
			case 2011 :
				builder.append(" (CONFIGURATION_NOT_APPLIED)");
				break;
				
			case 2013 :
				builder.append(" (CONFIGURATION_NOT_VALID)");
				break;
		}
		
		// A null message adds nothing, not even the separating space.
		if (errorMessage != null) {
			builder.append(' ').append(errorMessage);
		}
		
		return builder.toString();
	}
	
}
