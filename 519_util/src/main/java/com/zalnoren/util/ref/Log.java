package com.zalnoren.util.ref;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Reference to the OSGi {@link LogService} of a bundle. It tracks the Log Service through the
 * bundle's context and writes each message whose level is within the log level to it; while no Log
 * Service is available, those messages are printed on the console instead. Messages within the
 * print level, and with print-on-console all written messages, are printed on the console as well.
 * Levels are those of the Log Service: 1 error, 2 warning, 3 info, 4 debug. With a security manager
 * installed, the Log Service is tracked with the privileges of this class.
 */
public class Log implements PrivilegedDispatcher {

	/** The log level of a new Log. */
	public static final int DEFAULT_LOG_LEVEL = LogService.LOG_INFO;

	/** The print level of a new Log. */
	public static final int DEFAULT_PRINT_LEVEL = LogService.LOG_ERROR;

	/** Action of {@link #dispatchPrivileged}: opens the Log Service tracker. */
	private static final int OPEN_TRACKER = 0;

	/**
	 * Indexed by level; entry 0 names levels outside 1..4, which print as "[] ".
	 */
	private static final String[] LEVEL_NAMES = { "", "ERROR", "WARNING", "INFO", "DEBUG" };

	/** The context of the bundle that logs; null if there is none. */
	protected BundleContext bc;

	/**
	 * Null without a bundle context and after close; readers copy it to a local first.
	 */
	private ServiceTracker<LogService, LogService> tracker;
	private String prefix = "";
	/**
	 * Volatile because the levels and flags may be changed on other threads while messages are
	 * written.
	 */
	private volatile int logLevel = DEFAULT_LOG_LEVEL;
	private volatile int printLevel = DEFAULT_PRINT_LEVEL;
	private volatile boolean debug;
	private volatile boolean printOnConsole;

	/**
	 * Creates a log for the bundle; the levels are read from the bundle's properties, see
	 * {@link #Log(BundleContext, boolean)}.
	 *
	 * @param bc the bundle context, may be null
	 */
	public Log(BundleContext bc) {
		this(bc, true);
	}

	/**
	 * Creates a log for the bundle that loaded the class; the levels are read from the bundle's
	 * properties.
	 *
	 * @param cl a class of the bundle
	 */
	public Log(Class<?> cl) {
		this(contextOf(cl), true);
	}

	/**
	 * Creates a log for the bundle.
	 *
	 * @param bc the bundle context, may be null; then messages are only printed
	 * @param readProperties if true, the properties "&lt;symbolic name&gt;.logLevel" and
	 *        "&lt;symbolic name&gt;.logPrintLevel" of the bundle set the levels when present
	 */
	public Log(BundleContext bc, boolean readProperties) {
		this.bc = bc;
		// Without a context there is no tracker or prefix, so every message that passes the log
		// level is printed.
		if (bc == null) {
			return;
		}
		Bundle bundle = bc.getBundle();
		String name = bundle == null ? null : bundle.getSymbolicName();
		if (name != null) {
			prefix = "[" + name + "] ";
			if (readProperties) {
				// Read before the tracker opens; a missing or non-numeric value keeps the default.
				logLevel = intProperty(bc, name + ".logLevel", logLevel);
				printLevel = intProperty(bc, name + ".logPrintLevel", printLevel);
			}
		}
		tracker = new ServiceTracker<LogService, LogService>(bc, LogService.class, null);
		// Under a security manager, the tracker is opened through dispatchPrivileged so the
		// service lookup runs with this class's permissions, not the caller's.
		if (System.getSecurityManager() == null) {
			tracker.open();
		} else {
			try {
				new SecurityUtil().doPrivileged(this, OPEN_TRACKER, null);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Runs the privileged actions of the log; action 0 opens the Log Service tracker.
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
		if (type == OPEN_TRACKER && tracker != null) {
			tracker.open();
		}
		return null;
	}

	private static BundleContext contextOf(Class<?> cl) {
		Bundle bundle = FrameworkUtil.getBundle(cl);
		return bundle == null ? null : bundle.getBundleContext();
	}

	private static int intProperty(BundleContext bc, String key, int def) {
		String value = bc.getProperty(key);
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// not a number: the level stays as it is
			}
		}
		return def;
	}

	/** Stops tracking the Log Service; later messages are only printed. */
	public void close() {
		// Cleared first, so later writes find no tracker and print instead.
		ServiceTracker<LogService, LogService> tracker = this.tracker;
		this.tracker = null;
		if (tracker != null) {
			tracker.close();
		}
	}

	/** @return true if debug messages are written: debug is on or the log level is 4 */
	public boolean getDebug() {
		return debug || logLevel >= LogService.LOG_DEBUG;
	}

	/** @param debug whether debug messages are written whatever the log level */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** @return the highest level written to the Log Service */
	public int getLogLevel() {
		return logLevel;
	}

	/** @param level the highest level written to the Log Service */
	public void setLogLevel(int level) {
		this.logLevel = level;
	}

	/** @return the highest level printed on the console */
	public int getPrintLevel() {
		return printLevel;
	}

	/** @param level the highest level printed on the console */
	public void setPrintLevel(int level) {
		this.printLevel = level;
	}

	/** @param printOnConsole whether every message written to the log is printed on the console too */
	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	public void debug(String message, Throwable t) {
		write(LogService.LOG_DEBUG, message, t, false);
	}

	/**
	 * Writes a debug message of a traced module.
	 *
	 * @param moduleID the module that traces
	 * @param messageID the id of the traced message
	 * @param message the message text
	 * @param t the exception, may be null
	 * @param sync whether the message is written before the call returns; messages are always
	 *        written at once here
	 */
	public void debug(int moduleID, int messageID, String message, Throwable t, boolean sync) {
		// The sync flag is ignored; the message is written at once.
		write(LogService.LOG_DEBUG, "[" + moduleID + "] [" + messageID + "] " + message, t, false);
	}

	public void info(String message) {
		write(LogService.LOG_INFO, message, null, false);
	}

	public void warning(String message, Throwable t) {
		write(LogService.LOG_WARNING, message, t, false);
	}

	public void error(String message, Throwable t) {
		write(LogService.LOG_ERROR, message, t, false);
	}

	/**
	 * Writes a fault (an error that the system should not have): an error message with the fault
	 * code, whatever the log level.
	 */
	public void fault(int code, String message, Throwable t) {
		write(LogService.LOG_ERROR, "[FAULT " + code + "] " + message, t, true);
	}

	/**
	 * Writes a measurement (for example a duration) as an info message, whatever the log level.
	 */
	public void measure(String message) {
		write(LogService.LOG_INFO, message, null, true);
	}

	private void write(int level, String message, Throwable t, boolean always) {
		// Example: with log level 3 and print level 1, a warning goes only to the Log Service, an
		// error goes there and to the console, and a debug message is dropped unless debug is on.
		// Faults and measurements pass whatever the level.
		boolean toLog = always || level <= logLevel || (level == LogService.LOG_DEBUG && debug);
		boolean print = level <= printLevel || (toLog && printOnConsole);
		if (toLog) {
			ServiceTracker<LogService, LogService> tracker = this.tracker;
			LogService service = tracker == null ? null : tracker.getService();
			if (service != null) {
				service.log(level, message, t);
			} else {
				// With no Log Service, the message is printed whatever the print level, so it is
				// not lost.
				print = true;
			}
		}
		if (print) {
			// Keeps the line and its stack trace together among writers that also lock System.out.
			synchronized (System.out) {
				// The range check avoids an out-of-bounds index for unknown levels.
				System.out.println("[" + LEVEL_NAMES[level < 1 || level > 4 ? 0 : level] + "] " + prefix + message);
				if (t != null) {
					t.printStackTrace(System.out);
				}
			}
		}
	}
}
