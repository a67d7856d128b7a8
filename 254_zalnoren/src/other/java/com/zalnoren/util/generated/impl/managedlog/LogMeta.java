/*
 * Holds three static lookup tables that the class initializer fills once, on first use: class
 * names to name arrays, dotted tags to descriptions, and class names to tag arrays. No methods are
 * defined, so callers read the maps directly.
 */
package com.zalnoren.util.generated.impl.managedlog;

@SuppressWarnings("unused")
public class LogMeta {
	/**
	 * Keyed by fully qualified class name; each array begins with the simple class name, then
	 * member names, some written in a Type::member form.
	 */
	public final static java.util.HashMap<String, String[]> 		class2names	= new java.util.HashMap<String, String[]>();
	/**
	 * Tags form a dotted hierarchy in which zwave is a prefix of zwave.cc, which in turn prefixes
	 * zwave.cc.notification.
	 */
	public final static java.util.HashMap<String, String>			tag2desc 	= new java.util.HashMap<String, String>();
	/**
	 * Being final fixes only the map references; the maps are ordinary HashMaps, so any code can
	 * still add or remove entries.
	 */
	public final static java.util.HashMap<String, String[]>		class2tags	= new java.util.HashMap<String, String[]>();
	
	
	static {
	   class2names.put("com.zalnoren.mbs.services.zwave.commandclasses.CCNotificationV3", new String[] { "CCNotificationV3", "getNotification" } );
	   class2names.put("com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm", new String[] { "CCAlarm", "getAlarmType", "getCachedSupportedAlarmTypes", "getCachedSupportedEvents", "getSupportedAlarmTypes", "getSupportedEvents", "setAlarmType", "AlarmReport::AlarmReport", "AlarmReport::parseAlarmReport", "AlarmReport::toString", "SupportedEventsReport::SupportedEventsReport", "SupportedEventsReport::toString", "SupportedAlarmTypesReport::SupportedAlarmTypesReport", "SupportedAlarmTypesReport::parseBitmask", "SupportedAlarmTypesReport::toString" } );
	
	   tag2desc.put("zwave.cc.notification", "Z-Wave Notification Command Class");
	   tag2desc.put("zwave.cc", "Z-Wave Command Classes");
	   tag2desc.put("zwave.api", "Z-Wave API");
	   tag2desc.put("zwave", "Z-Wave");
	
	   class2tags.put("com.zalnoren.mbs.services.zwave.commandclasses.CCNotificationV3", new String[] { "CCNotificationV3", "getNotification" } );
	   class2tags.put("com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm", new String[] { "CCAlarm", "getAlarmType", "getCachedSupportedAlarmTypes", "getCachedSupportedEvents", "getSupportedAlarmTypes", "getSupportedEvents", "setAlarmType", "AlarmReport::AlarmReport", "AlarmReport::parseAlarmReport", "AlarmReport::toString", "SupportedEventsReport::SupportedEventsReport", "SupportedEventsReport::toString", "SupportedAlarmTypesReport::SupportedAlarmTypesReport", "SupportedAlarmTypesReport::parseBitmask", "SupportedAlarmTypesReport::toString" } );
	}

}
