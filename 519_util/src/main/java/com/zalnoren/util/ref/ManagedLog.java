package com.zalnoren.util.ref;

import com.zalnoren.util.hash.HashIntObjNS;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * {@link Log} whose debug output is switched per debug level through Configuration Admin. The
 * mapping gives each debug level (an int) the name of the Boolean configuration property that
 * turns its debug messages on. The log registers itself as a ManagedService under the given pid;
 * the configuration is also handed to the optional ManagedService given to the constructor.
 */
public class ManagedLog extends Log implements ManagedService {

	private final HashIntObjNS mapping;
	private final ManagedService managedService;
	private ServiceRegistration<ManagedService> registration;
	/**
	 * Replaced as a whole on each update; getLevel works on a local copy, so one call sees one
	 * configuration.
	 */
	private volatile Dictionary<String, ?> properties;

	/**
	 * @param bc the bundle context
	 * @param mapping debug level to the name of its configuration property
	 * @param pid the pid of the configuration
	 * @param managedService receives the configuration as well, may be null
	 */
	public ManagedLog(BundleContext bc, HashIntObjNS mapping, String pid, ManagedService managedService) {
		super(bc);
		// Assigned before registerService, because Configuration Admin may call updated as soon as
		// the service is registered.
		this.mapping = mapping;
		this.managedService = managedService;
		Hashtable<String, Object> props = new Hashtable<String, Object>(1, 1);
		props.put(Constants.SERVICE_PID, pid);
		registration = bc.registerService(ManagedService.class, this, props);
	}

	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		this.properties = properties;
		boolean anyOn = false;
		if (properties != null) {
			// Any true value turns the base debug flag on, including values under names that are
			// not in the mapping.
			for (Enumeration<?> e = properties.elements(); e.hasMoreElements();) {
				anyOn |= isTrue(e.nextElement());
			}
		}
		// debug messages pass the base log only while some level is switched on
		setDebug(anyOn);
		// A null dictionary, sent when there is no configuration, is passed on too.
		if (managedService != null) {
			managedService.updated(properties);
		}
	}

	private static boolean isTrue(Object value) {
		return value != null && "true".equalsIgnoreCase(value.toString());
	}

	/**
	 * @param level a debug level of the mapping
	 * @return true if the debug messages of the level are switched on
	 */
	public boolean getLevel(int level) {
		Dictionary<String, ?> properties = this.properties;
		Object name = mapping.get(level);
		// A level whose name is null is never on.
		return properties != null && name != null && isTrue(properties.get(name));
	}

	public void logDebug(String header, int level, String message, Throwable t) {
		// Passes only when this level is on; debug() then also needs the base flag, which updated
		// sets whenever any level is on.
		if (getLevel(level)) {
			debug(format(header, level, message), t);
		}
	}

	/**
	 * Info, warnings and errors are not filtered by the mapping.
	 */
	public void logInfo(String header, int level, String message) {
		info(format(header, level, message));
	}

	public void logWarning(String header, int level, String message, Throwable t) {
		warning(format(header, level, message), t);
	}

	public void logError(String header, int level, String message, Throwable t) {
		error(format(header, level, message), t);
	}

	private String format(String header, int level, String message) {
		Object name = mapping.get(level);
		// Example: a level without a name shows as "[net] [7] msg".
		return "[" + header + "] [" + (name == null ? String.valueOf(level) : name) + "] " + message;
	}

	/** Unregisters the ManagedService and stops tracking the Log Service. */
	public void close() {
		// Unregistered first, so no configuration update arrives while the tracker closes.
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
		super.close();
	}
}
