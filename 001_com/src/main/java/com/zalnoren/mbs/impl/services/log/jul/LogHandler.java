/*
 * Bridges java.util.logging into the bundle log stack: start attaches this handler to every logger
 * the LogManager knows, and each published record is attributed to a bundle and forwarded with a
 * numeric level. Attribution tries a cached id or the call stack, then logger patterns read from a
 * properties file, then the bundle exporting the logger's package. init must run before start so
 * the base tracker and stack config are set; enable and disable do their work through the
 * privileged dispatcher with the ENABLE or DISABLE codes. The volatile active flag, checked under
 * the handler's lock, drops records while switching.
 */
package com.zalnoren.mbs.impl.services.log.jul;

import com.zalnoren.mbs.framework.wiring.FrameworkWiringExt;
import com.zalnoren.mbs.impl.services.log.EntryExt;
import com.zalnoren.mbs.impl.services.log.LogContextTracker;
import com.zalnoren.mbs.impl.services.log.LogExtensionActivator;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.log.StackIntrospector;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.FrameworkWiring;

public class LogHandler extends Handler implements LogExtensionActivator, PrivilegedDispatcher {
	/**
	 * Arguments are source class, source method and the formatted message, e.g. "[JUL] [a.B#run]
	 * started".
	 */
	private static final String MESSAGE = "[JUL] [{0}#{1}] {2}";

	private static final String NO_LOG_MANAGER_FOUND = "java.util.logging.LogManager instance not available";
	private static final String NO_LOGGERS_FOUND 	 = "No java.util.logging Loggers registered";
	private LoggerScanner lScanner;
	private LogStackConfig config;
	private BundleContext context;
	private SecurityUtil su;
	/**
	 * Maps a bundle symbolic name to the logger name patterns assigned to it in the loggers file;
	 * filled by initLoggers during enable.
	 */
	private Map<String, List<String>> loggerPatterns = new HashMap<>();
	private LogContextTracker lTrackerBase, lTracker; 
	/**
	 * Cache of logger name to bundle id found by stack walking; entries go when their bundle is
	 * uninstalled and all are cleared on disable.
	 */
	private Map<String, Long> loggers = new HashMap<>();
	private FrameworkWiringExt fwWiring;
	/**
	 * Root logger's console handler, used by log to avoid echoing a trace message that this
	 * handler would already print.
	 */
	private ConsoleHandler consoleHandler;
	// prevent logging while (dis)-enabling
	private volatile boolean active;
	
	/**
	 * CONFIG and all FINE levels collapse to 4; a level not listed here, such as ALL or a custom
	 * one, is absent and log treats it as 4.
	 */
	private static final Map<Level, Integer> LOG_LEVEL_MAPPING = new HashMap<>(7);
	static {
		// 1 = error, 2 = warning, 3 = info, 4 = debug
		LOG_LEVEL_MAPPING.put(Level.SEVERE,  1);
		LOG_LEVEL_MAPPING.put(Level.WARNING, 2);
		LOG_LEVEL_MAPPING.put(Level.INFO,    3);
		LOG_LEVEL_MAPPING.put(Level.CONFIG,  4);
		LOG_LEVEL_MAPPING.put(Level.FINE,    4);
		LOG_LEVEL_MAPPING.put(Level.FINER,   4);
		LOG_LEVEL_MAPPING.put(Level.FINEST,  4);
	}

	private static final int     ENABLE         = 0;
	private static final int     DISABLE        = 2;
	/**
	 * Above debug (4), so a trace check only passes when the configured level is 5 or higher.
	 */
	private static final int     LEVEL_TRACE      = 5;

	public LogHandler() {
		su = new SecurityUtil(false);
	}

	@Override
	public void init(LogStackConfig logStackConfig, LogContextTracker lTracker) {
		config = logStackConfig;
		lTrackerBase = lTracker;
	}
	
	private void enable(Bundle currentBundle) {
		// Set before the loggers are attached so records published during setup are not dropped.
		active = true;
		context = currentBundle.getBundleContext();
		// Bundle 0 is the system bundle; only the extended wiring type is kept, otherwise
		// exported-package attribution returns null.
		Object wiring = context.getBundle(0L).adapt(FrameworkWiring.class);
		if (wiring instanceof FrameworkWiringExt) {
			fwWiring = (FrameworkWiringExt) wiring;
		}
		try {
			su.doPrivileged(this, ENABLE, currentBundle);
		} catch (Exception e) {
			
		}
	}

	private static final String SCAN_ENABLED_PROPERTY  = "mbs.log.jul.logger.scan.enabled"; //$NON-NLS-1$
	private static final String JUL_LOGGERS_FILE_PROPERTY = "mbs.log.jul.loggers"; //$NON-NLS-1$
	private static final String JUL_LOGGERS_FILE_DEFAULT = "../jul_loggers.prs"; //$NON-NLS-1$
	private void enable0(Bundle currentBundle) {
		// Created before any logger is attached because getLogLevel casts its contexts to
		// JULLogContextBundle.
		lTracker = new JULLogContextTracker(context, this, lTrackerBase);
		try {
			// Patterns are read before attaching so attribution by pattern works from the first
			// record; a read error is logged and enabling continues.
			initLoggers();
		} catch (IOException e) {
			LogRecord err = new LogRecord(Level.SEVERE, "Error reading jul logging patterns file");
			err.setThrown(e);
			log(currentBundle, err);
		}
		LogManager logManager = LogManager.getLogManager();
		if (logManager == null) {
			log(currentBundle, new LogRecord(Level.SEVERE, NO_LOG_MANAGER_FOUND));
			return;
		}
		Logger global = logManager.getLogger("");
		if (global != null) {
			Handler[] handlers = global.getHandlers();
			if (handlers != null) {
				for (Handler handler : handlers) {
					if (handler instanceof ConsoleHandler) {
						consoleHandler = (ConsoleHandler) handler;
						break;
					}
				}
			}
		}
		
		// Only loggers present now are attached here; later ones are picked up only by the
		// scanner.
		Enumeration<String> loggerNames = logManager.getLoggerNames();
		if (loggerNames != null && loggerNames.hasMoreElements()) {
			while (loggerNames.hasMoreElements()) {
				Logger logger = logManager.getLogger(loggerNames.nextElement());
				if (logger != null) {
					logger.addHandler(this);
				}
			}
			// Boolean.getBoolean reads a JVM system property, so scanning starts only when it is
			// "true" (any case) and at least one logger existed.
			if (Boolean.getBoolean(SCAN_ENABLED_PROPERTY)) {
				lScanner = new LoggerScanner(context, (JULLogContextTracker) lTracker);
				// the first enumeration is already consumed, hand over a fresh one
				lScanner.enable(logManager.getLoggerNames(), this);
			}
		} else {
			log(currentBundle, new LogRecord(Level.SEVERE, NO_LOGGERS_FOUND));
		}
	}
	
	@SuppressWarnings("nls")
	private void initLoggers() throws IOException {
		// A relative path resolves against the working directory; no file means no patterns.
		String loggersFile = PropertyUtils.getProperty(context, JUL_LOGGERS_FILE_PROPERTY, JUL_LOGGERS_FILE_DEFAULT);
		File f = new File(loggersFile);
		if (! f.isFile()) {
			return;
		}
		Properties properties = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			properties.load(is);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
			}
		}
		// Each entry is pattern=bundle symbolic name, e.g. "org.example.*=org.example.core"; keys
		// are unique, so a pattern belongs to one bundle while a bundle may collect many patterns.
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			List<String> patterns = loggerPatterns.get(entry.getValue()); // property value is a bundle symbolic name
			if (patterns == null) {
				patterns = new LinkedList<>();
				loggerPatterns.put((String) entry.getValue(), patterns);
			}
			patterns.add((String) entry.getKey());
		}
	}

	private int getLogLevel(Bundle bundle, String loggerName) {
		JULLogContextBundle jlcb = (JULLogContextBundle) lTracker.getBundleLogContext(bundle);
		Number level = jlcb.getLevel(loggerName, loggerPatterns.get(bundle.getSymbolicName()));
		// Falls back to 3 (info) when neither the JUL, base nor parent context has a level.
		return level != null ? level.intValue() : 3; 
	}
	
	List<String> getPatterns(Bundle bundle) {
		return loggerPatterns.get(bundle.getSymbolicName());
	}
	
	private boolean isLevelEnabled(int level, Bundle bundle, String loggerName) {
		// Lower numbers are more severe: WARNING (2) passes under a configured 3, FINE (4) does
		// not.
		return level <= getLogLevel(bundle, loggerName);
	}
	
	private synchronized void disable() {
		// Cleared under the handler's lock, so a publish or log block already running finishes
		// before disabling proceeds.
		active = false;
		try {
			su.doPrivileged(this, DISABLE, null);
		} catch (Exception e) {
			
		}
	}

	private void disable0() {
		// Scanner stops first so it cannot reattach the handler while it is being removed below.
		if (lScanner != null) {
			lScanner.disable();
		}
		LogManager logManager = LogManager.getLogManager();
		if (logManager == null) {
			return;
		}
		Enumeration<String> loggerNames = logManager.getLoggerNames();		
		if (loggerNames == null) {
			return;
		}
		
		while (loggerNames.hasMoreElements()) {
			Logger logger = logManager.getLogger(loggerNames.nextElement());
			if (logger != null) {
				logger.removeHandler(this);
			}
		}
		if (lTracker != null) {
			lTracker.dispose();
			lTracker = null;
		}
		loggers.clear();
	}

	Bundle getBundleFromStrackTrace(String loggerName) {
		// A cached id whose bundle is no longer installed yields null and falls through to a fresh
		// stack walk.
		Long bid = loggers.get(loggerName);
		Bundle bundle = bid != null ? context.getBundle(bid.longValue()) : null;
		if (bundle == null) {
			StackIntrospector stackIntrospector = StackIntrospector.instance;
			if (stackIntrospector == null) {
				return null;
			}
			List<String> toSkip = stackIntrospector.trackSkippedBundleNames();
			Class<?> caller = Logger.class;
			// Walks outward from the first caller after Logger, skipping frames whose bundle name
			// is in the skip list; the first remaining bundle is cached for this logger name.
			do {
				caller = stackIntrospector.findCallerAfter(caller);	
				bundle = (caller != null) ? 
						FrameworkUtil.getBundle(caller) : null;
				
			} while (bundle != null && toSkip != null && toSkip.contains(bundle.getSymbolicName()));
			if (bundle != null) {
				loggers.put(loggerName,
						Long.valueOf(bundle.getBundleId()));
			}
			return bundle;
		}
		return bundle;
	}

	Bundle getBundleFromPattern(String loggerName) {
		String bsn = null;
		// First matching pattern wins; loggerPatterns is a HashMap, so with overlapping patterns
		// from several bundles the chosen bundle follows its iteration order.
		for (Map.Entry<String, List<String>> entry : loggerPatterns.entrySet()) {
			List<String> patterns = entry.getValue();
			for (String pattern : patterns) {
				if (JULLogContextBundle.matches(pattern, loggerName)) {
					bsn = entry.getKey(); // symbolic name
					break;
				}
			}
			if (bsn != null) {
				break;
			}
		}
		if (bsn != null) {
			Bundle[] all = context.getBundles();
			// Returns the first installed bundle with that symbolic name; null if none is
			// installed.
			for (Bundle b : all) {
				if (bsn.equals(b.getSymbolicName())) {
					return b;
				}
			}
		}
		return null;
	}
	
	Bundle getBundleFromExportedPackage(String loggerName) {
		if (fwWiring == null) {
			return null;
		}
		// Package is the name up to the last dot: "org.example.io.Reader" gives "org.example.io";
		// a name without a dot gives null.
		int ind = loggerName.lastIndexOf('.');
		if (ind == -1) {
			return null;
		}
		String pkgName = loggerName.substring(0, ind);
		BundleCapability cap = fwWiring.getExportedPackage(pkgName);
		return cap != null ? cap.getRevision().getBundle() : null;
	}

	Bundle getBundle(String loggerName) {
		Bundle bundle = getBundleFromStrackTrace(loggerName);
		if (bundle == null) {
			bundle = getBundleFromPattern(loggerName);
		}
		return bundle != null ? bundle : getBundleFromExportedPackage(loggerName);
	}
	
	public synchronized void publish(LogRecord record) {
		String loggerName = record.getLoggerName();
		// Records whose bundle cannot be found by any of the three lookups are dropped.
		Bundle bundle = getBundle(loggerName);
		if (bundle != null) {
			log(bundle, record);
		}
	}

	public void flush() {
	}

	/**
	 * When a LogManager reset closes and removes handlers, this flags the scanner so its next pass
	 * reattaches the handler; without scanning nothing is reattached.
	 */
	public void close() throws SecurityException {
		//if there is perhaps a more late logger that should be "reconnected"
		if (lScanner != null) {
			lScanner.addHandler();
		}
	}

	private void log(Bundle bundle, LogRecord record) {
		// Message formatting happens before taking the lock to keep the locked section short.
		Integer level = LOG_LEVEL_MAPPING.get(record.getLevel());
		if (level == null) {
			level = 4;
		}
		String message = record.getMessage();
		if (message == null) {
			message = "";
		}
		Object[] params = record.getParameters();
		if (params != null) {
			message = NLS.fmt(message, params);
		}
		message = NLS.fmt(MESSAGE, record.getSourceClassName(), record.getSourceMethodName(), message);
		synchronized (this) {
			if (! active) {
				return;
			}
			if (null == config) {
				if (isLevelEnabled(level, bundle, record.getLoggerName())) {
					System.out.println(message);
				}
			} else {
				config.enhance();
				Entry entry = new EntryExt(record.getLoggerName(), bundle, null, level, message, record.getThrown(),
						isLevelEnabled(level, bundle, record.getLoggerName()));
				config.append(entry, null);
				if (isLevelEnabled(LEVEL_TRACE, bundle, record.getLoggerName())) {
					// Echoes to stdout at trace level unless the root console handler will already
					// print this record.
					if (consoleHandler == null || ! consoleHandler.isLoggable(record)) {
						System.out.println(message);
					}
				}
			}
		}
		
	}
	
	synchronized void removeBundle(Bundle bundle) {
		long bid = bundle.getBundleId();
		// Uses the iterator's remove so every logger name mapped to the bundle id can be deleted
		// while iterating.
		for(Iterator<Map.Entry<String, Long>> it = loggers.entrySet().iterator(); it.hasNext(); ) {
			if (it.next().getValue().longValue() == bid) {
				it.remove();
			}
		}
	}
		
	public Object dispatchPrivileged(int type, 
			Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
		// arg1 is the bundle for ENABLE; other codes do nothing and the result is always null.
		switch (type) {
		case ENABLE:
			enable0((Bundle) arg1);
			break;
		case DISABLE:
			disable0();
			break;
		}
		return null;
	}

	public void start(BundleContext context) throws Exception {
		enable(context.getBundle());
	}

	public void stop(BundleContext context) throws Exception {
		disable();
	}

	/**
	 * Supplies no extension appender.
	 */
	public LogEntryAppender getExtensionAppender(LogEntryAppender appender) {
		return null;
	}
	
}
