/*
 * Keeps one static logger for the core bundle and seven named categories. The static methods route
 * debug, info, warning and error messages to those categories. open creates the single instance
 * stored in log, and the initLogObjects override fills the category fields from their identifiers.
 * The UTIL, event, validation and items methods, the group info, warning and error methods, and
 * the debug checks skip work when log is null. The groups debug, hooks, storage and plain debug
 * methods dereference directly, so they need open to have run. getLogObject and
 * clearPropertiesDebugState let the base class look up categories by identifier and reset their
 * debug state.
 */
package com.zalnoren.mbs.impl.services.fim.core;

import com.zalnoren.mbs.impl.services.fim.ManagedLogExt;
import com.zalnoren.mbs.impl.services.fim.ManagedLogObject;

import org.osgi.framework.BundleContext;

public class Log extends ManagedLogExt {
	public static final String HEADER = "FIM Core"; //$NON-NLS-1$
	/**
	 * Identifier handed to the ManagedLogExt constructor.
	 */
	private static final String PID = "mbs.fim.core.log"; //$NON-NLS-1$
	/**
	 * The category identifiers are used both in initLogObjects and in getLogObject; each must
	 * match in both places.
	 */
	private static final String UTIL_ID = "fim.util"; //$NON-NLS-1$
	private static final String EVENT_ID = "fim.events"; //$NON-NLS-1$
	private static final String GROUPS_ID = "fim.groups"; //$NON-NLS-1$
	private static final String HOOKS_ID = "fim.hooks"; //$NON-NLS-1$
	private static final String STORAGE_ID = "fim.storage"; //$NON-NLS-1$
	private static final String VALIDATION_ID = "fim.validation"; //$NON-NLS-1$
	private static final String ITEMS_ID = "fim.items"; //$NON-NLS-1$
	/**
	 * Null until initLogObjects runs.
	 */
	public static ManagedLogObject UTIL;
	public static ManagedLogObject FIM_EVENT;
	public static ManagedLogObject GROUPS;
	public static ManagedLogObject HOOKS;
	public static ManagedLogObject STORAGE;
	public static ManagedLogObject VALIDATION;
	public static ManagedLogObject ITEMS;
	/**
	 * Set by open and not cleared by closeLog, so the null checks only cover calls made before
	 * open.
	 */
	public static Log log;

	protected Log(BundleContext bc) {
		super(bc, PID);
	}

	/**
	 * Each call replaces the stored instance.
	 */
	public static void open(BundleContext bc) {
		log = new Log(bc);
	}

	protected void initLogObjects() {
		UTIL = createLogObject(UTIL_ID);
		FIM_EVENT = createLogObject(EVENT_ID);
		GROUPS = createLogObject(GROUPS_ID);
		HOOKS = createLogObject(HOOKS_ID);
		STORAGE = createLogObject(STORAGE_ID);
		VALIDATION = createLogObject(VALIDATION_ID);
		ITEMS = createLogObject(ITEMS_ID);
	}

	public static void closeLog() {
		log.close();
	}

	public static ManagedLogExt getLog() {
		return log;
	}

	/**
	 * False before open; once log exists, property must be non-null because hasDebug is called on
	 * it.
	 */
	public static boolean getPropertyDebug(ManagedLogObject property) {
		return log != null && property.hasDebug();
	}

	public static void debug(ManagedLogObject property, String message, Throwable t) {
		log.logDebug(property, message, t);
	}

	public static boolean getDebugUtil() {
		return log != null && UTIL.hasDebug();
	}

	public static void debugUtil(String message) {
		if (log != null) {
			log.logDebug(UTIL, message, null);
		}
	}

	public static void debugUtil(String message, Throwable t) {
		if (log != null) {
			log.logDebug(UTIL, message, t);
		}
	}

	public static void infoUtil(String message) {
		if (log != null) {
			log.logInfo(UTIL, message);
		}
	}

	public static void warningUtil(String message) {
		if (log != null) {
			log.logWarning(UTIL, message, null);
		}
	}

	public static void errorUtil(String message, Throwable t) {
		if (log != null) {
			log.logError(UTIL, message, t);
		}
	}
	
	/**
	 * Reads GROUPS without checking log, so it relies on initLogObjects having run.
	 */
	public static boolean getDebugGroups() {
		return GROUPS.hasDebug();
	}	
	
	public static void debugGroups(String message) {
		log.logDebug(GROUPS, message, null);
	}	
	
	public static void debugGroups(String message, Throwable t) {
		log.logDebug(GROUPS, message, t);
	}

	// hooks

	public static boolean getDebugHooks() {
		// Like the storage methods below, the hooks methods use log and HOOKS without null checks.
		return HOOKS.hasDebug();
	}

	public static void errorHooks(String message, Throwable t) {
		log.logError(HOOKS, message, t);
	}

	public static void debugHooks(String message) {
		log.logDebug(HOOKS, message, null);
	}

	public static void debugHooks(String message, Throwable t) {
		log.logDebug(HOOKS, message, t);
	}

	// storage
	public static void infoStorage(String message) {
		log.logInfo(STORAGE, message);
	}

	public static void warningStorage(String message) {
		log.logWarning(STORAGE, message, null);
	}

	public static void errorStorage(String message, Throwable t) {
		log.logError(STORAGE, message, t);
	}

	public static boolean getDebugStorage() {
		return STORAGE.hasDebug();
	}

	public static void debugStorage(String message) {
		log.logDebug(STORAGE, message, null);
	}

	// events
	public static boolean getDebugEvent() {
		return log != null && FIM_EVENT.hasDebug();
	}

	public static void debugEvent(String message) {
		if (log != null) {
			log.logDebug(FIM_EVENT, message, null);
		}
	}

	public static void infoEvent(String message) {
		if (log != null) {
			log.logInfo(FIM_EVENT, message);
		}
	}

	public static void warningEvent(String message) {
		if (log != null) {
			log.logWarning(FIM_EVENT, message, null);
		}
	}

	public static void errorEvent(String message, Throwable t) {
		if (log != null) {
			log.logError(FIM_EVENT, message, t);
		}
	}

	public static boolean getDebugValidation() {
		return log != null && VALIDATION.hasDebug();
	}

	public static void debugValidation(String message) {
		if (log != null) {
			log.logDebug(VALIDATION, message, null);
		}
	}

	public static void debugValidation(String message, Throwable t) {
		if (log != null) {
			log.logDebug(VALIDATION, message, t);
		}
	}

	public static void infoValidation(String message) {
		if (log != null) {
			log.logInfo(VALIDATION, message);
		}
	}

	public static void warningValidation(String message) {
		if (log != null) {
			log.logWarning(VALIDATION, message, null);
		}
	}

	public static void errorValidation(String message, Throwable t) {
		if (log != null) {
			log.logError(VALIDATION, message, t);
		}
	}

	// items
	public static boolean getDebugItems() {
		return log != null && ITEMS.hasDebug();
	}

	public static void debugItems(String message, Throwable t) {
		if (log != null) {
			log.logDebug(ITEMS, message, t);
		}
	}

	public static void infoItems(String message) {
		if (log != null) {
			log.logInfo(ITEMS, message);
		}
	}

	public static void warningItems(String message) {
		if (log != null) {
			log.logWarning(ITEMS, message, null);
		}
	}

	public static void errorItems(String message, Throwable t) {
		if (log != null) {
			log.logError(ITEMS, message, t);
		}
	}

	public static void infoGroups(String message) {
		if (log != null) {
			log.logInfo(GROUPS, message);
		}
	}

	public static void warningGroups(String message, Throwable t) {
		if (log != null) {
			log.logWarning(GROUPS, message, t);
		}
	}

	public static void errorGroups(String message, Throwable t) {
		if (log != null) {
			log.logError(GROUPS, message, t);
		}
	}

	protected String getLogHeader() {
		return HEADER;
	}

	/**
	 * Maps an identifier to its category, for example "fim.storage" to STORAGE; an unknown
	 * identifier yields null.
	 */
	protected ManagedLogObject getLogObject(String id) {
		if (EVENT_ID.equals(id)) {
			return FIM_EVENT;
		} else if (GROUPS_ID.equals(id)) {
			return GROUPS;
		} else if (HOOKS_ID.equals(id)) {
			return HOOKS;
		} else if (STORAGE_ID.equals(id)) {
			return STORAGE;
		} else if (UTIL_ID.equals(id)) {
			return UTIL;
		} else if (VALIDATION_ID.equals(id)) {
			return VALIDATION;
		} else if (ITEMS_ID.equals(id)) {
			return ITEMS;
		}
		return null;
	}

	/**
	 * Turns debug off for all seven categories; each must already be created.
	 */
	protected void clearPropertiesDebugState() {
		GROUPS.setDebug(false);
		HOOKS.setDebug(false);
		STORAGE.setDebug(false);
		UTIL.setDebug(false);
		FIM_EVENT.setDebug(false);
		VALIDATION.setDebug(false);
		ITEMS.setDebug(false);
	}
}
