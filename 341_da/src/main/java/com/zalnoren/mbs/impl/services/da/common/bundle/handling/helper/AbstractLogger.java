package com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Logger;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;

import org.osgi.framework.BundleContext;

/**
 * Helper class that provides default implementation of <code>Logger</code> which can be modified
 * for the needs of each specific <code>BundleHandler</code>.
 */
public abstract class AbstractLogger extends ManagedLogExt implements Logger {

    ///////////////////
    // private final fields
    ///////////////////

	private static final String BUNDLE_HANDLING_ID = "bundle.handling";

    ///////////////////
    // protected fields
    ///////////////////

	/**
	 * Logger object for bundle handling.
	 */
	protected ManagedLogObject BUNDLE_HANDLING;

    ///////////////////
    // constructors
    ///////////////////

	/**
	 * Constructs a logger with default functionality.
	 *
	 * @param context Bundle context associated with the bundle which provides the <code>BundleHandler</code>.
	 * @param pid PID associated with the bundle which provides the <code>BundleHandler</code>.
	 */
	protected AbstractLogger (BundleContext context, String pid) {
		super(context, pid);
	}

    ///////////////////
    // protected methods
    ///////////////////

	protected void initLogObjects () {
		// Must run before any log call; until then the log object is null and the log methods
		// below fail.
		BUNDLE_HANDLING = createLogObject(BUNDLE_HANDLING_ID);
	}

	/**
	 * Only the bundle-handling id is known; any other id yields null.
	 */
	protected ManagedLogObject getLogObject (String id) {
		if (BUNDLE_HANDLING_ID.equals(id)) {
			return BUNDLE_HANDLING;
		}

		return null;
	}

	public void logInfo (String message) {
		logInfo(BUNDLE_HANDLING, message);
	}

	public void logWarning (String message) {
		// A warning without a cause passes null as the throwable.
		logWarning(BUNDLE_HANDLING, message, null);
	}

	public void logWarning (String message, Throwable cause) {
		logWarning(BUNDLE_HANDLING, message, cause);
	}

	public void logError (String message, Throwable cause) {
		logError(BUNDLE_HANDLING, message, cause);
	}

	public boolean hasDebug () {
		// Reflects the debug setting of the bundle-handling log object, so callers can skip
		// building debug messages when debug is off.
		return BUNDLE_HANDLING.hasDebug();
	}

	public void logDebug (String message) {
		logDebug(BUNDLE_HANDLING, message, null);
	}
}
