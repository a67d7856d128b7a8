/*
 * Bundle logger built on ManagedLogExt under its own PID, with one ManagedLogObject per area:
 * async, convert, event, metadata, class loading and device matching. open creates the single
 * static instance, initLogObjects fills the area fields, and getLogObject maps each id string back
 * to its field. Almost every static helper checks that the instance exists, so a call made before
 * open does nothing; closeLog and logMeasure do not check, and need open to have been called
 * first.
 */
package com.zalnoren.mbs.impl.services.da.hdm.util;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.util.time.Time;

import org.osgi.framework.BundleContext;

public class Log extends ManagedLogExt {

    /**
     * Passed to the superclass as the logger's PID.
     */
    private static final String PID = "mbs.da.hdm.api.log";
	public static final String HEADER = "DA HDM Util";

	// OSGi Logger objects

	public static ManagedLogObject ASYNC;
	public static ManagedLogObject CONVERT;
	public static ManagedLogObject EVENT;
	public static ManagedLogObject METADATA;
	public static ManagedLogObject LOAD_CLASS;
	public static ManagedLogObject HOME_DEVICE_MATCHER;

	/**
	 * Each id names one area; getLogObject and initLogObjects must use the same six pairs.
	 */
	private static final String ASYNC_ID = "async";
	private static final String CONVERT_ID = "convert";
	private static final String EVENT_ID = "event";
	private static final String METADATA_ID = "dc.metadata";
	private static final String LOAD_CLASS_ID = "load.class";
	private static final String HOME_DEVICE_MATCHER_ID = "home.device.matcher";

	/**
	 * Null until open runs; the static helpers test it before logging.
	 */
	public static Log log;

	protected Log(BundleContext bc) {
		super(bc, PID);
	}

    /**
     * Replaces any earlier instance, so the helpers always write through the most recent one.
     */
    public static void open(BundleContext bc) {
        log = new Log(bc);
    }

	/**
	 * The area fields stay null until this runs, and each one gets the object created for its id.
	 */
	protected void initLogObjects() {
		ASYNC = createLogObject(ASYNC_ID);
		CONVERT = createLogObject(CONVERT_ID);
		EVENT = createLogObject(EVENT_ID);
		METADATA =  createLogObject(METADATA_ID);
		LOAD_CLASS = createLogObject(LOAD_CLASS_ID);
		HOME_DEVICE_MATCHER = createLogObject(HOME_DEVICE_MATCHER_ID);
    }

	/**
	 * Calls the instance directly, so open must have run first.
	 */
	public static void closeLog () {
		log.close();
	}

    public static ManagedLogExt getLog() {
        return log;
    }
	
    // Property

    public static boolean getPropertyDebug(ManagedLogObject property) {
        // False while the log is not open; once it is open, property must be non-null.
        return (log != null &&
                property.hasDebug());
    }

    public static void debug(ManagedLogObject property, String message, Throwable t) {
        if (log != null) {
            log.logDebug(property, message, t);
        }
    }
    
	// Async

	public static boolean getDebugAsync() {
		// The same pattern holds for each area below: the debug check is false when closed, and
		// each log call is skipped when closed.
		return (log != null &&
				ASYNC.hasDebug());
	}

	public static void debugAsync(String message) {
		if (log != null) {
			log.logDebug(ASYNC, message, null);
		}
	}

	public static void debugAsync(String message, Throwable t) {
		if (log != null) {
			log.logDebug(ASYNC, message, t);
		}
	}

	public static void infoAsync(String message) {
		if (log != null) {
			log.logInfo(ASYNC, message);
		}
	}

	public static void warningAsync(String message, Throwable t) {
		if (log != null) {
			log.logWarning(ASYNC, message, t);
		}
	}

	public static void errorAsync(String message, Throwable t) {
		if (log != null) {
			log.logError(ASYNC, message, t);
		}
	}

	// Load class

	public static boolean getDebugLoadClass() {
		// Checked by LoadClassImpl before it logs each loaded class name.
		return (log != null &&
				LOAD_CLASS.hasDebug());
	}

	public static void debugLoadClass(String message, Throwable t) {
		if (log != null) {
			log.logDebug(LOAD_CLASS, message, t);
		}
	}

	public static void infoLoadClass(String message) {
		if (log != null) {
			log.logInfo(LOAD_CLASS, message);
		}
	}

	public static void warningLoadClass(String message, Throwable t) {
		if (log != null) {
			log.logWarning(LOAD_CLASS, message, t);
		}
	}

	public static void errorLoadClass(String message, Throwable t) {
		if (log != null) {
			log.logError(LOAD_CLASS, message, t);
		}
	}

	// Convert

	public static boolean getDebugConvert() {
		// Reports false until open has created the instance.
		return (log != null &&
				CONVERT.hasDebug());
	}

	public static void debugConvert(String message) {
		if (log != null) {
			log.logDebug(CONVERT, message, null);
		}
	}

	public static void debugConvert(String message, Throwable t) {
		if (log != null) {
			log.logDebug(CONVERT, message, t);
		}
	}

	public static void infoConvert(String message) {
		if (log != null) {
			log.logInfo(CONVERT, message);
		}
	}

	public static void warningConvert(String message) {
		if (log != null) {
			log.logWarning(CONVERT, message, null);
		}
	}

	public static void errorConvert(String message, Throwable t) {
		if (log != null) {
			log.logError(CONVERT, message, t);
		}
	}

	// Event

	public static boolean getDebugEvent() {
		// Reports false until open has created the instance.
		return (log != null &&
				EVENT.hasDebug());
	}

	public static void debugEvent(String message) {
		if (log != null) {
			log.logDebug(EVENT, message, null);
		}
	}

	public static void infoEvent(String message) {
		if (log != null) {
			log.logInfo(EVENT, message);
		}
	}

	public static void warningEvent(String message) {
		if (log != null) {
			log.logWarning(EVENT, message, null);
		}
	}

	public static void errorEvent(String message, Throwable t) {
		if (log != null) {
			log.logError(EVENT, message, t);
		}
	}

	// Metadata

	public static boolean getDebugMetaData() {
		// Reports false until open has created the instance.
		return (log != null &&
				METADATA.hasDebug());
	}

	public static void debugMetaData(String message) {
		if (log != null) {
			log.logDebug(METADATA, message, null);
		}
	}

	public static void infoMetaData(String message) {
		if (log != null) {
			log.logInfo(METADATA, message);
		}
	}

	public static void warningMetaData(String message) {
		if (log != null) {
			log.logWarning(METADATA, message, null);
		}
	}

	public static void errorMetaData(String message, Throwable t) {
		if (log != null) {
			log.logError(METADATA, message, t);
		}
	}

	// Methods used for performance

	// Measure property
	public static void logMeasure(String message) {
		// No null check, so it fails if called before open; Activator calls it only after
		// Log.open.
		log.measure(message);
	}

	// Measure time of operation
	public static void measure(long[] time, String message) {
		// Shifts the latest tick into [0] and reads a new one into [1], e.g. [1]=100 and now 160
		// logs message + "60"; when the log is closed, the array is left unchanged.
		if (log != null) {
			time[0] = time[1];
			time[1] = Time.getTick();
			log.measure(message + (time[1] - time[0]));
		}
	}

	protected String getLogHeader() {
		return HEADER;
	}

	/**
	 * Unknown ids give null.
	 */
	protected ManagedLogObject getLogObject(String id) {
		if (ASYNC_ID.equals(id))  {
			return ASYNC;
		}
		if (CONVERT_ID.equals(id))  {
			return CONVERT;
		}
		if (EVENT_ID.equals(id)) {
			return EVENT;
		}
		if (METADATA_ID.equals(id)) {
			return METADATA;
		}
		if (LOAD_CLASS_ID.equals(id)) {
			return LOAD_CLASS;
		}
		if (HOME_DEVICE_MATCHER_ID.equals(id)) {
			return HOME_DEVICE_MATCHER;
		}
		return null;
	}

	/**
	 * Turns off debug for all six areas.
	 */
	protected void clearPropertiesDebugState() {
		ASYNC.setDebug(false);
		CONVERT.setDebug(false);
		EVENT.setDebug(false);
		METADATA.setDebug(false);
		LOAD_CLASS.setDebug(false);
		HOME_DEVICE_MATCHER.setDebug(false);
	}
} // end of Log class
