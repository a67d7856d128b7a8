/*
 * Keeps the debug-logging switches of one target bundle and applies them to the ManagedLoggerV2
 * instances registered for its classes. One boolean map is keyed by class name and one by tag.
 * Both start as false and are filled from Configuration Admin by createOrReadConfiguration and by
 * the two ManagedService callbacks. updateLoggersState pushes them to the loggers, and
 * registerSource applies the current flags to each new logger. registerServices publishes the
 * metatype provider and both ManagedServices, and close withdraws them. The configuration paths
 * change the maps under one write lock.
 */
package com.zalnoren.mbs.impl.services.zwave.util.loggerv2;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.MetaTypeProvider;

public class LogBundleInfo {

	final Bundle bundle;
	private final BundleContext targetBc;
	/**
	 * Holds a flag per tag plus the ENABLE_DEBUG and ENABLE_DEBUG_DUMP keys. Its key set stays
	 * fixed after construction, because copyConfig only overwrites keys that already exist.
	 */
	private final HashMap<String, Boolean> perTagConfig = new HashMap<String, Boolean>();
	private final HashMap<String, Boolean> perClassConfig = new HashMap<String, Boolean>();
	/**
	 * One logger per class name; registering the same name again replaces the earlier logger.
	 */
	private final HashMap<String, ManagedLoggerV2> class2Logger = new HashMap<String, ManagedLoggerV2>();
	/**
	 * Groups loggers by tag and is filled by registerSource; a logger sits in the set of each tag
	 * of its class.
	 */
	private final HashMap<String, Set<ManagedLoggerV2>> tags2Loggers = new HashMap<String, Set<ManagedLoggerV2>>();
	final String pidPerClass;
	final String pidPerTag;
	//tags name to human readable name
	final Map<String, String> tags;
	// key is class name; values are the method names indexed by method id
	final Map<String, String[]> meta;
	// class name -> tags
	private final Map<String, String[]> class2Tag;
	private final BundleContext ownBc;
	public String ENABLE_DEBUG_DUMP;
	public String ENABLE_DEBUG;
	final String tagsConfigHumanFriendlyName;
	final String classesConfigHumanFriendlyName;

	public LogBundleInfo(Bundle bundle, BundleContext targetBc, BundleContext ownBc, Map<String, String[]> metaIn, Map<String, String> tagsIn, HashMap<String, String[]> class2TagIn) {
		this.bundle = bundle;
		this.ownBc = ownBc;
		this.targetBc = targetBc;

		// For a bundle named a.b these keys are "a.b.enable" and "a.b.enable.console". They share
		// both maps with the tag and class names.
		this.ENABLE_DEBUG = bundle.getSymbolicName() + ".enable";
		this.ENABLE_DEBUG_DUMP = bundle.getSymbolicName() + ".enable.console";

		tagsConfigHumanFriendlyName = "ManagedLog: TAGS for " + bundle.getSymbolicName();
		classesConfigHumanFriendlyName = "ManagedLog: CLASSES for " + bundle.getSymbolicName();

		pidPerClass = getPerClassConfigName(bundle);
		pidPerTag = getPerTagConfigName(bundle);

		// The inputs are copied into new maps before being wrapped, so later edits to the caller's
		// maps do not reach this object. The String arrays inside are still shared.
		HashMap<String, String> tmpTags = new HashMap<String, String>(tagsIn);
		HashMap<String, String[]> tmpMeta = new HashMap<String, String[]>(metaIn);
		HashMap<String, String[]> tmpClass2Tag = new HashMap<String, String[]>(class2TagIn);
		this.tags = Collections.unmodifiableMap(tmpTags);
		this.meta = Collections.unmodifiableMap(tmpMeta);
		this.class2Tag = Collections.unmodifiableMap(tmpClass2Tag);

		for (String tag : tags.keySet()) {
			perTagConfig.put(tag, false);
		}
		perTagConfig.put(ENABLE_DEBUG, false);
		perTagConfig.put(ENABLE_DEBUG_DUMP, false);

		for (String cl : meta.keySet()) {
			perClassConfig.put(cl, false);
		}
		perClassConfig.put(ENABLE_DEBUG, false);
		perClassConfig.put(ENABLE_DEBUG_DUMP, false);
		metatypeProvider = new LoggerMetaTypePovider(this);

		msPerClass = new ManagerServicePerClass();
		msPerTag = new ManagerServicePerTag();
	}

	ServiceRegistration<MetaTypeProvider> srMTP;

	private final LoggerMetaTypePovider metatypeProvider;
	private final ManagedService msPerClass;
	private final ManagedService msPerTag;

	public void registerServices() {
		Hashtable<String, Object> props;

		props = new Hashtable<String, Object>();
		// One MetaTypeProvider describes both PIDs, so both are listed as service and metatype
		// PIDs.
		props.put(Constants.SERVICE_PID, new String[]{pidPerClass, pidPerTag});
		props.put(MetaTypeProvider.METATYPE_PID, new String[]{pidPerClass, pidPerTag});
		// Each registration has its own try block, so a failure in one still lets the others be
		// attempted.
		try {
			srMTP = ownBc.registerService(MetaTypeProvider.class, metatypeProvider, props);
		} catch (Throwable t) {
			log.error("The BundleContext is no longer valid", t);
		}

		props = new Hashtable<String, Object>();
		props.put(Constants.SERVICE_PID, pidPerClass);
		try {
			srMngServPerClass = ownBc.registerService(ManagedService.class, msPerClass, props);
		} catch (Throwable t) {
			log.error("The BundleContext is no longer valid", t);
		}

		props = new Hashtable<String, Object>();
		props.put(Constants.SERVICE_PID, pidPerTag);
		try {
			srMngServPerTag = ownBc.registerService(ManagedService.class, msPerTag, props);
		} catch (Throwable t) {
			log.error("The BundleContext is no longer valid", t);
		}
	}

	/**
	 * Must run with the write lock held, as every caller in this class does.
	 */
	private void updateLoggersState() {
		boolean enableDebug = perClassConfig.get(ENABLE_DEBUG);
		boolean enableDump = perClassConfig.get(ENABLE_DEBUG_DUMP);

		// Either map can turn a switch on. For example, class ENABLE_DEBUG false and tag
		// ENABLE_DEBUG true gives enableDebug true. A false result leaves the log levels
		// unchanged.
		enableDebug |= perTagConfig.get(ENABLE_DEBUG);
		enableDump |= perTagConfig.get(ENABLE_DEBUG_DUMP);

		// level 4 is the debug level
		if (enableDebug && log != null)
			log.setLogLevel(4);
		if (enableDump && log != null)
			log.setPrintLevel(4);

		// Class pass: each registered class's logger takes its class flag, and keys without a
		// logger are skipped.
		for (Entry<String, Boolean> entry : perClassConfig.entrySet()) {
			String cl = entry.getKey();
			Boolean val = entry.getValue();

			ManagedLoggerV2 ml = class2Logger.get(cl);
			if (ml != null) {
				ml.setEnabled(val);
			}
		}

		// The tag pass runs second, so a tag flag overwrites the class pass for every logger in
		// that tag.
		for (Entry<String, Boolean> entry : perTagConfig.entrySet()) {
			String cl = entry.getKey();
			Boolean val = entry.getValue();

			Set<ManagedLoggerV2> loggers = tags2Loggers.get(cl);
			if (loggers != null) {
				for (ManagedLoggerV2 logger : loggers) {
					logger.setEnabled(val);
					// The class setting of the logger's own class can re-enable it after the tag
					// pass.
					Boolean perClass = null;
					// Scans all class entries for this logger by identity; a class flag of true
					// re-enables it. For example, with class flag true and tag flag false, the
					// class pass enables, the tag pass disables, and this scan enables again.
					for (Entry<String, ManagedLoggerV2> clEntry : class2Logger.entrySet()) {
						if (clEntry.getValue() == logger && Boolean.TRUE.equals(perClassConfig.get(clEntry.getKey()))) {
							perClass = true;
						}
					}
					if (!logger.enabled && perClass != null && perClass) {
						logger.setEnabled(true);
					}
				}
			}
		}
	}

	/**
	 * Updates only keys already present in l and skips service.pid. A value is true when its
	 * string form equals "true" ignoring case, so "TRUE" or Boolean.TRUE enables and "yes"
	 * disables.
	 */
	private void copyConfig(Dictionary properties, HashMap<String, Boolean> l) {
		for (Enumeration keys = properties.keys(); keys.hasMoreElements(); ) {
			String key = (String) keys.nextElement();
			if (key.equals(Constants.SERVICE_PID))
				continue;
			if (l.containsKey(key)) {
				boolean value = properties.get(key).toString().equalsIgnoreCase("true");
				l.put(key, value);
			}
		}
	}

	/**
	 * Merges stored values into both maps, then writes each full map back. This persists new tags
	 * or classes as false and drops stored keys that are no longer known. With no
	 * ConfigurationAdmin, the defaults still reach the loggers.
	 */
	public void createOrReadConfiguration() {
		configsWriteLock.lock();
		try {
			ServiceReference<ConfigurationAdmin> sr = ownBc.getServiceReference(ConfigurationAdmin.class);
			if (sr != null) {
				ConfigurationAdmin cm = ownBc.getService(sr);
				if (cm != null) {
					Configuration c;
					Dictionary properties;

					try {
						c = cm.getConfiguration(pidPerClass);
						properties = c.getProperties();
						if (properties != null) {// we already have a config for those classes
							copyConfig(properties, perClassConfig);
						}
						properties = new Hashtable();
						((Hashtable) properties).putAll(perClassConfig);
						c.update(properties);
					} catch (IOException e) {
						log.error("The access to persistent storage fails", e);
					}

					try {
						c = cm.getConfiguration(pidPerTag);
						properties = c.getProperties();
						if (properties != null) {// we already have a config for those tags
							if (properties != null) {
								copyConfig(properties, perTagConfig);
							}
						}
						properties = new Hashtable();
						((Hashtable) properties).putAll(perTagConfig);
						c.update(properties);
					} catch (IOException e) {
						log.error("The access to persistent storage fails", e);
					}
				}
			}
			// This call updates the state of the Loggers.
			updateLoggersState();
		} finally {
			configsWriteLock.unlock();
		}
	}


	public static String getPerTagConfigName(Bundle bnd) {
		return bnd.getSymbolicName() + ".managedLog.perTag";
	}

	public static String getPerClassConfigName(Bundle bnd) {
		return bnd.getSymbolicName() + ".managedLog.perClass";
	}

	private Log log;

	/**
	 * Creates one shared Log from the first caller's class; later calls return it whatever class
	 * they pass. It repeats updateLoggersState's switch check, so a Log created late still gets
	 * the debug levels.
	 */
	Log getLog(Class<?> cl) {
		if (log == null) {
			log = new Log(cl);
			boolean enableDebug = perClassConfig.get(ENABLE_DEBUG);
			boolean enableDump = perClassConfig.get(ENABLE_DEBUG_DUMP);

			enableDebug |= perTagConfig.get(ENABLE_DEBUG);
			enableDump |= perTagConfig.get(ENABLE_DEBUG_DUMP);

			if (enableDebug && log != null)
				log.setLogLevel(4);
			if (enableDump && log != null)
				log.setPrintLevel(4);
		}
		return log;
	}

	private final ReentrantReadWriteLock configsLock = new ReentrantReadWriteLock();
	private final ReadLock configsReadLock = configsLock.readLock();
	private final WriteLock configsWriteLock = configsLock.writeLock();

	/**
	 * Deleting both configurations makes Configuration Admin call the ManagedServices with null,
	 * which resets the maps to false. The in-memory maps are not changed here directly.
	 */
	public void clearConfigs() {
		configsWriteLock.lock();
		try {
			ServiceReference<ConfigurationAdmin> sr = ownBc.getServiceReference(ConfigurationAdmin.class);
			if (sr != null) {
				ConfigurationAdmin cm = ownBc.getService(sr);
				if (cm != null) {
					Configuration c;
					try {
						c = cm.getConfiguration(pidPerClass);
						if (c != null) {
							c.delete();
						}
					} catch (IOException ioe) {
						log.error("The access to persistent storage fails", ioe);
					}
					try {
						c = cm.getConfiguration(pidPerTag);
						if (c != null) {
							c.delete();
						}
					} catch (IOException ioe) {
						log.error("The access to persistent storage fails", ioe);
					}
				}
			}
		} finally {
			configsWriteLock.unlock();
		}
	}

	/**
	 * Closes the log and unregisters each published service, nulling each reference so a repeated
	 * call skips it. An IllegalStateException from any step is caught and ignored.
	 */
	public void close() {
		try {
			if (log != null)
				log.close();
			if (srMngServPerClass != null) {
				srMngServPerClass.unregister();
				srMngServPerClass = null;
			}

			if (srMngServPerTag != null) {
				srMngServPerTag.unregister();
				srMngServPerTag = null;
			}

			if (srMTP != null) {
				srMTP.unregister();
				srMTP = null;
			}
		} catch (IllegalStateException ise) {
		}
	}

	/**
	 * Looks up the method name by index in the class's table. For example, with three names, index
	 * 2 returns the third and index 3 returns "", as does an unknown class. For a known class, -1
	 * yields a marker string.
	 */
	public String getMethodName(Class<?> cl, int method) {
		String[] methods = meta.get(cl.getName());
		String result = "";
		if (methods != null && methods.length > method) {
			if (method == -1) {
				result = "!!!INVALID METHOD ID: " + method;
			} else {
				result = methods[method];
			}
		}
		return result;
	}

	/**
	 * Registers a source with this loggerInfo.
	 * NOTE: in own Bundle context we can have only one source of events of the same full class name
	 *
	 * @return true if everything was ok
	 */
	public boolean registerSource(Class<?> source, ManagedLoggerV2 logger) {

		// Each tag flag is ORed into the logger's current state, so registration only ever
		// enables. An already enabled logger stays enabled even when all its flags are false.
		String classTags[] = class2Tag.get(source.getName());
		Boolean b;
		if (classTags != null) {
			for (String tag : classTags) {
				b = perTagConfig.get(tag);
				if (b != null) {
					logger.setEnabled(logger.enabled |= b);
				}

				Set<ManagedLoggerV2> loggers = tags2Loggers.get(tag);
				if (loggers == null) {
					loggers = new HashSet<ManagedLoggerV2>();
					tags2Loggers.put(tag, loggers);
				}

				loggers.add(logger);
			}
		}
		class2Logger.put(source.getName(), logger);
		// The class flag is ORed in after the tags. A class absent from meta has no entry and
		// leaves the state as it is.
		b = perClassConfig.get(source.getName());
		if (b != null) {
			logger.setEnabled(logger.enabled |= b);
		}

		return true;
	}

	private ServiceRegistration<ManagedService> srMngServPerClass;
	private ServiceRegistration<ManagedService> srMngServPerTag;

	class ManagerServicePerClass implements ManagedService {
		/**
		 * Configuration Admin passes null when no configuration exists for the PID; this restores
		 * all class flags to false before reapplying.
		 */
		public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
			configsWriteLock.lock();
			try {
				if (properties == null) {
					// reset to default
					resetConfigPerClass();
				} else {
					copyConfig(properties, perClassConfig);
				}
				updateLoggersState();
			} finally {
				configsWriteLock.unlock();
			}
		}
	}

	private void resetConfigPerTag() {
		for (String tag : tags.keySet()) {
			perTagConfig.put(tag, false);
		}
		perTagConfig.put(ENABLE_DEBUG, false);
		perTagConfig.put(ENABLE_DEBUG_DUMP, false);
	}

	private void resetConfigPerClass() {
		for (String cl : meta.keySet()) {
			perClassConfig.put(cl, false);
		}
		perClassConfig.put(ENABLE_DEBUG, false);
		perClassConfig.put(ENABLE_DEBUG_DUMP, false);
	}

	class ManagerServicePerTag implements ManagedService {
		@Override
		public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
			configsWriteLock.lock();
			try {
				if (properties == null) {
					resetConfigPerTag();
				} else {
					copyConfig(properties, perTagConfig);
				}
				updateLoggersState();
			} finally {
				configsWriteLock.unlock();
			}
		}
	}

}
