package com.zalnoren.mbs.impl.services.da.hdmspi;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.internal.Log;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;

/**
 * Class that initializes the Log Objects shipped with the implementation and
 * calls internal logging utility methods according to the Log Object's level.
 * The class is created with <code>public</code> modifier and its utility
 * methods as well to allow using it in other classes.
 */
public class HDMSpiLog implements Log {

	/** The category of the Logging Objects. */
	private static final String LAYER_HDM_SPI = "HDM SPI";

	/** Logging Objects */
	
	/** Log object for dco cache events. */
	public static ManagedLogObject DCO_CACHE;

	/** Log object for common events, mediating and forwarding commands to the drivers. */
	public static ManagedLogObject DEVICES;

	/** Maintaining mapping between drivers and api / internal devices.
	 */
	public static ManagedLogObject MAPPING;

	/** Publishing and receiving data events. */
	public static ManagedLogObject MULTICAST;
	
	/** Management of devices and zones, and forwarding calls to the spi storage. */
	public static ManagedLogObject STORAGE;

	/** Log object for zones. */
	public static ManagedLogObject ZONES;

	/** Logging Objects' IDs */
	
	/** dco.cache log object's name. */
	private static final String DCO_CACHE_ID = "dco.cache";

	/** devices log object name. */
	private static final String DEVICES_ID = "devices";

	/** mapping log object name. */
	private static final String MAPPING_ID = "mapping";
	
	/** multicast log object name. */
	private static final String MULTICAST_ID = "multicast";
	
	/** storage log object name. */
	private static final String STORAGE_ID = "storage";
	
	/** zones log object's name. */
	private static final String ZONES_ID = "zones";
	
	/**
	 * Shared instance of the core logging logic. We may use it for certain
	 * specific verbose logging actions.
	 * 
	 */
	private LogInternal logInternal;

	/**
	 * Creates an instance of {@link HDMSpiLog HDMSpiLog}.
	 * 
	 * @param logInt
	 *            reference to core's logging object.
	 */
	public HDMSpiLog(LogInternal logInt) {
		// Only the reference is kept; the static log objects stay null until initLogObjects runs.
		logInternal = logInt;
	}

	/**
	 * Initializes logging objects's fields.
	 * 
	 */
	public void initLogObjects() {
		// These statics are shared by every instance, so calling this again replaces the objects
		// for all users. Every static helper below dereferences them and throws
		// NullPointerException if called before this runs.
		DCO_CACHE = logInternal.createLogObject(LAYER_HDM_SPI, DCO_CACHE_ID);
		DEVICES = logInternal.createLogObject(LAYER_HDM_SPI, DEVICES_ID);
		MAPPING = logInternal.createLogObject(LAYER_HDM_SPI, MAPPING_ID);
		MULTICAST = logInternal.createLogObject(LAYER_HDM_SPI, MULTICAST_ID);
		STORAGE = logInternal.createLogObject(LAYER_HDM_SPI, STORAGE_ID);
		ZONES = logInternal.createLogObject(LAYER_HDM_SPI, ZONES_ID);
	}

	/**
	 * Sets information in a particular logging object.
	 * 
	 * @param name
	 *            particular logging object's ID.
	 * @param level
	 *            value passed to the logging object.
	 * @param hasMeasurements
	 *            flag passed to the logging object.
	 */
	public void setLogData(String name, String level, boolean hasMeasurements) {
		// The name must match an ID exactly. An unknown name is ignored without error.
		if (DCO_CACHE_ID.equals(name)) {
		    DCO_CACHE.set(level, hasMeasurements);
		} else if (DEVICES_ID.equals(name)) {
		    DEVICES.set(level, hasMeasurements);
		} else if (MAPPING_ID.equals(name)) {
		    MAPPING.set(level, hasMeasurements);
		} else if (MULTICAST_ID.equals(name)) {
		    MULTICAST.set(level, hasMeasurements);
		} else if (STORAGE_ID.equals(name)) {
		    STORAGE.set(level, hasMeasurements);
		} else if (ZONES_ID.equals(name)) {
		    ZONES.set(level, hasMeasurements);
		}
	}

	/**
	 * Sets the debug state of all logging objects to false.
	 * 
	 */
	public void clearPropertiesDebugState() {
		// Assumes initLogObjects has already run; a null object here throws NullPointerException.
		DCO_CACHE.setDebug(false);
		DEVICES.setDebug(false);
		MAPPING.setDebug(false);
		MULTICAST.setDebug(false);
		STORAGE.setDebug(false);
		ZONES.setDebug(false);
	}

	/**
	 * Measures initialization of different subsystems of the implementation and
	 * logs results.
	 * 
	 * @param startTime
	 *            start time referent
	 * @param message
	 *            the action label.
	 */
	public static final void measureInit(long[] startTime, String message) {
	    // The message gets an "[DA Async Initialization] [HDM SPI]" prefix so that timings from
	    // this layer can be told apart in the measurement output.
	    LogInternal.measure(startTime, "[DA Async Initialization] [" + LAYER_HDM_SPI + "] " + message);
	}

	/**
	 * Checks whether <b><code>dco.cache</code></b> has debug level enabled.
	 * 
	 * @return <code>true</code> if logging with debug level is enabled.
	 * @see DCO_CACHE
	 */
	public static boolean getDebugDCOCache() {
		// Callers can check this first to avoid building costly debug messages; logDebug itself
		// receives the object and applies its level.
		return (DCO_CACHE.hasDebug());
	}

	/**
	 * Logs debug message in the <b><code>dco.cache</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            debug message to be logged.
	 * @see DCO_CACHE
	 */
	public static void debugDCOCache(String message) {
	    // Filtering by level happens inside LogInternal, based on the log object passed in.
	    LogInternal.log.logDebug(DCO_CACHE, message, null);
	}

	/**
	 * Logs debug message and exception in the <b><code>dco.cache</code></b> if
	 * such is enabled for logging.
	 * 
	 * @param message
	 *            debug message to be logged.
	 * @param th
	 *            the exception to be logged.
	 * @see DCO_CACHE
	 */
	public static void debugDCOCache(String message, Throwable th) {
	    LogInternal.log.logDebug(DCO_CACHE, message, th);
	}

	/**
	 * Logs notice message in the <b><code>dco.cache</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            notice message to be logged.
	 * @see DCO_CACHE
	 */
	public static void infoDCOCache(String message) {
	    LogInternal.log.logInfo(DCO_CACHE, message);
	}

	/**
	 * Logs warning message in the <b><code>dco.cache</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            warning message to be logged.
	 * @see DCO_CACHE
	 */
	public static void warningDCOCache(String message) {
	    LogInternal.log.logWarning(DCO_CACHE, message, null);
	}

	/**
	 * Logs error message and exception in the <b><code>dco.cache</code></b>.
	 * 
	 * @param message
	 *            error message to be logged.
	 * @param th
	 *            the exception to be logged.
	 * @see DCO_CACHE
	 */
	public static void errorDCOCache(String message, Throwable th) {
	    // Error messages are logged regardless of the debug setting, according to the doc comment,
	    // unlike the debug and info helpers.
	    LogInternal.log.logError(DCO_CACHE, message, th);
	}

	/**
	 * Checks whether <b><code>devices</code></b> has debug level enabled.
	 * 
	 * @return <code>true</code> if logging with debug level is enabled.
	 * @see DEVICES
	 */
	public static boolean getDebugDevices() {
		return (DEVICES.hasDebug());
	}

	/**
	 * Logs debug message in the <b><code>devices</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            debug message to be logged.
	 * @see DEVICES
	 */
	public static void debugDevices(String message) {
	    LogInternal.log.logDebug(DEVICES, message, null);
	}

	/**
	 * Logs debug message and exception in the <b><code>devices</code></b> if
	 * such is enabled for logging.
	 * 
	 * @param message
	 *            debug message to be logged.
	 * @param th
	 *            the exception to be logged.
	 * @see DEVICES
	 */
	public static void debugDevices(String message, Throwable th) {
	    LogInternal.log.logDebug(DEVICES, message, th);
	}

	/**
	 * Logs notice message in the <b><code>devices</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            notice message to be logged.
	 * @see DEVICES
	 */
	public static void infoDevices(String message) {
	    LogInternal.log.logInfo(DEVICES, message);
	}

	/**
	 * Logs warning message in the <b><code>devices</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            warning message to be logged.
	 * @see DEVICES
	 */
	public static void warningDevices(String message) {
	    LogInternal.log.logWarning(DEVICES, message, null);
	}

	/**
	 * Logs warning message and exception in the <b><code>devices</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            warning message to be logged.
	 * @param th
	 * 			  throwable
	 * @see DEVICES
	 */
	public static void warningDevices(String message, Throwable th) {
        LogInternal.log.logWarning(DEVICES, message, th);
    }

	/**
	 * Logs error message and exception in the <b><code>devices</code></b>.
	 * 
	 * @param message
	 *            error message to be logged.
	 * @param th
	 *            the exception to be logged.
	 * @see DEVICES
	 */
	public static void errorDevices(String message, Throwable th) {
	    LogInternal.log.logError(DEVICES, message, th);
	}

	/**
	 * Checks whether <b><code>mapping</code></b> has debug level enabled.
	 * 
	 * @return <code>true</code> if logging with debug level is enabled.
	 * @see MAPPING
	 */
	public static boolean getDebugMapping() {
		return (MAPPING.hasDebug());
	}

	/**
	 * Logs debug message in the <b><code>mapping</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            debug message to be logged.
	 * @see MAPPING
	 */
	public static void debugMapping(String message) {
	    LogInternal.log.logDebug(MAPPING, message, null);
	}

	/**
	 * Logs debug message and exception in the <b><code>mapping</code></b> if
	 * such is enabled for logging.
	 * 
	 * @param message
	 *            debug message to be logged.
	 * @param th
	 *            the exception to be logged.
	 * @see MAPPING
	 */
	public static void debugMapping(String message, Throwable th) {
	    LogInternal.log.logDebug(MAPPING, message, th);
	}

	/**
	 * Logs notice message in the <b><code>mapping</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            notice message to be logged.
	 * @see MAPPING
	 */
	public static void infoMapping(String message) {
	    LogInternal.log.logInfo(MAPPING, message);
	}

	/**
	 * Logs warning message in the <b><code>mapping</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            warning message to be logged.
	 * @see MAPPING
	 */
	public static void warningMapping(String message) {
	    LogInternal.log.logWarning(MAPPING, message, null);
	}

	/**
	 * Logs error message and exception in the <b><code>mapping</code></b>.
	 * 
	 * @param message
	 *            error message to be logged.
	 * @param th
	 *            the exception to be logged.
	 * @see MAPPING
	 */
	public static void errorMapping(String message, Throwable th) {
	    LogInternal.log.logError(MAPPING, message, th);
	}

	/**
	 * Checks whether <b><code>multicast</code></b> has debug level enabled.
	 * 
	 * @return <code>true</code> if logging with debug level is enabled.
	 * @see MULTICAST
	 */
	public static boolean getDebugMulticast() {
		return (MULTICAST.hasDebug());
	}

	/**
	 * Logs debug message in the <b><code>multicast</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            debug message to be logged.
	 * @see MULTICAST
	 */
	public static void debugMulticast(String message) {
	    LogInternal.log.logDebug(MULTICAST, message, null);
	}

	/**
	 * Logs debug message and exception in the <b><code>multicast</code></b> if
	 * such is enabled for logging.
	 * 
	 * @param message
	 *            debug message to be logged.
	 * @param th
	 *            the exception to be logged.
	 * @see MULTICAST
	 */
	public static void debugMulticast(String message, Throwable th) {
	    LogInternal.log.logDebug(MULTICAST, message, th);
	}

	/**
	 * Logs notice message in the <b><code>multicast</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            notice message to be logged.
	 * @see MULTICAST
	 */
	public static void infoMulticast(String message) {
	    LogInternal.log.logInfo(MULTICAST, message);
	}

	/**
	 * Logs warning message in the <b><code>multicast</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            warning message to be logged.
	 * @see MULTICAST
	 */
	public static void warningMulticast(String message) {
	    LogInternal.log.logWarning(MULTICAST, message, null);
	}

	/**
	 * Logs error message and exception in the <b><code>multicast</code></b>.
	 * 
	 * @param message
	 *            error message to be logged.
	 * @param th
	 *            the exception to be logged.
	 * @see MULTICAST
	 */
	public static void errorMulticast(String message, Throwable th) {
	    LogInternal.log.logError(MULTICAST, message, th);
	}
	
	/**
	 * Checks whether <b><code>storage</code></b> has debug level enabled.
	 * 
	 * @return <code>true</code> if logging with debug level is enabled.
	 * @see STORAGE
	 */
	public static boolean getDebugStorage() {
		return (STORAGE.hasDebug());
	}

	/**
	 * Logs debug message in the <b><code>storage</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            debug message to be logged.
	 * @see STORAGE
	 */
	public static void debugStorage(String message) {
	    // Storage and zones have no debug-with-throwable overload; pass a throwable through the
	    // error helper instead.
	    LogInternal.log.logDebug(STORAGE, message, null);
	}

	/**
	 * Logs notice message in the <b><code>storage</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            notice message to be logged.
	 * @see STORAGE
	 */
	public static void infoStorage(String message) {
	    LogInternal.log.logInfo(STORAGE, message);
	}
	
	
	/**
     * Logs warning message in the <b><code>storage</code></b> if such is
     * enabled for logging.
     * 
     * @param message
     *            warning message to be logged.
     * @see STORAGE
     */
    public static void warningStorage(String message) {
        LogInternal.log.logWarning(STORAGE, message, null);
    }

	/**
	 * Logs error message and exception in the <b><code>storage</code></b>.
	 * 
	 * @param message
	 *            error message to be logged.
	 * @param th
	 *            the exception to be logged.
	 * @see STORAGE
	 */
	public static void errorStorage(String message, Throwable th) {
	    LogInternal.log.logError(STORAGE, message, th);
	}

	/**
	 * Checks whether <b><code>zones</code></b> has debug level enabled.
	 * 
	 * @return <code>true</code> if logging with debug level is enabled.
	 * @see ZONES
	 */
	public static boolean getDebugZones() {
		return (ZONES.hasDebug());
	}

	/**
	 * Logs debug message in the <b><code>zones</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            debug message to be logged.
	 * @see ZONES
	 */
	public static void debugZones(String message) {
	    LogInternal.log.logDebug(ZONES, message, null);
	}

	/**
	 * Logs notice message in the <b><code>zones</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            notice message to be logged.
	 * @see ZONES
	 */
	public static void infoZones(String message) {
	    LogInternal.log.logInfo(ZONES, message);
	}

	/**
	 * Logs warning message in the <b><code>zones</code></b> if such is
	 * enabled for logging.
	 * 
	 * @param message
	 *            warning message to be logged.
	 * @see ZONES
	 */
	public static void warningZones(String message) {
	    LogInternal.log.logWarning(ZONES, message, null);
	}

	/**
	 * Logs error message and exception in the <b><code>zones</code></b>.
	 * 
	 * @param message
	 *            error message to be logged.
	 * @param th
	 *            the exception to be logged.
	 * @see ZONES
	 */
	public static void errorZones(String message, Throwable th) {
	    LogInternal.log.logError(ZONES, message, th);
	}
}
