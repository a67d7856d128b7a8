package com.zalnoren.mbs.services.zigbee.util;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

import com.zalnoren.util.ref.Log;

/**
 * Registers a managed service under a configuration PID that sets the level of a ZigBee bundle's log:
 * "log.level" and "log.print.level" (integers, as in LogService) and "debug" (boolean).
 */
public class ZigBeeLogConfiguration implements ManagedService {

	private static final String LOG_LEVEL_ID = "log.level";
	private static final String LOG_PRINT_LEVEL_ID = "log.print.level";
	private static final String DEBUG_ID = "debug";

	private final Log log;
	private ServiceRegistration registration;

	/**
	 * @param bc the bundle context to register with
	 * @param log the log to configure
	 * @param pid the configuration PID
	 * @param clazz the interface name to register under
	 */
	public ZigBeeLogConfiguration(BundleContext bc, Log log, String pid, String clazz) {
		this.log = log;
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put(Constants.SERVICE_PID, pid);
		// Registering under SERVICE_PID lets Configuration Admin call updated with that PID's
		// configuration.
		registration = bc.registerService(clazz, this, props);
	}

	public void updated(Dictionary properties) {
		// With no configuration, null comes in and the log keeps its current settings.
		if (properties == null) {
			return;
		}
		// An absent or non-numeric value leaves that setting unchanged.
		Integer level = toInteger(properties.get(LOG_LEVEL_ID));
		if (level != null) {
			log.setLogLevel(level.intValue());
		}
		Integer printLevel = toInteger(properties.get(LOG_PRINT_LEVEL_ID));
		if (printLevel != null) {
			log.setPrintLevel(printLevel.intValue());
		}
		Object debug = properties.get(DEBUG_ID);
		if (debug != null) {
			// Only the text "true", in any case, turns debug on; any other value turns it off.
			log.setDebug(Boolean.valueOf(debug.toString()).booleanValue());
		}
	}

	/**
	 * Unregisters the managed service.
	 */
	public void unregister() {
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	private static Integer toInteger(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			// Numbers are cut to int; other values are parsed from their trimmed text.
			return Integer.valueOf(((Number) value).intValue());
		}
		try {
			return Integer.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
