/*
 * Periodically looks for loggers registered with the LogManager after start and attaches the
 * LogHandler to them. Names seen at enable seed the known set; each pass, under the synch lock,
 * looks at unknown names, creates the log context of the bundle matched by pattern or exported
 * package, and attaches the handler to loggers that do not use parent handlers. Passes are driven
 * by a Timer service when one is registered, otherwise by an own thread waiting on synch for the
 * period; disable stops either.
 */
package com.zalnoren.mbs.impl.services.log.jul;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

class LoggerScanner implements Runnable, TimerListener {
	/**
	 * Overridden by the period property; zero or negative starts no scanning at all.
	 */
	private static final long   DEFAULT_PERIOD  = 30 * 1000L;
	private static final String PERIOD_PROPERTY = "mbs.log.jul.logger.scan.period"; //$NON-NLS-1$
	/**
	 * Only the keys matter; every value is TRUE.
	 */
	private Map<String, Boolean> loggers = new HashMap<>();
	private Object synch = new Object();
	private LogHandler 	   handler;
	private long   period;
	/**
	 * Set by the handler's close and cleared after the next pass reattaches the handler.
	 */
	private volatile boolean addHandler = false;
	private volatile boolean isDisposed = false;
	private BundleContext context;
	private JULLogContextTracker tracker;
	private ServiceReference<Timer> timerRef;
	private Timer timer;
	
	LoggerScanner(BundleContext context, JULLogContextTracker tracker) {
		this.context = context;
		this.tracker = tracker;
	}
	
	void enable(Enumeration<String> loggerNames, LogHandler handler) {
		this.handler = handler;
		while (loggerNames.hasMoreElements()) {
			loggers.put(loggerNames.nextElement(), Boolean.TRUE);
		}
		period = PropertyUtils.getLong(null, PERIOD_PROPERTY, DEFAULT_PERIOD);
		if (period > 0) {
			timerRef = context.getServiceReference(Timer.class);
			if (timerRef != null) {
				timer = context.getService(timerRef);
				timer.addNotifyListener(this, 
						5, 1, this.period, 0);
			} else {
				// Fallback thread when no Timer service is registered; it ends once disable sets
				// isDisposed.
				ThreadUtils.createThread(null, this, "LoggerScanner").start();
			}
		}
	}
	
	void disable() {
		synchronized (synch) {
			loggers.clear();
			isDisposed = true;
			if (timerRef != null) {
				timer.removeListener(this, 0);
				context.ungetService(timerRef);
			} else {
				// Wakes the waiting thread so it sees isDisposed without waiting out the period.
				synch.notifyAll();
			}
		}
	}

	void addHandler() {
		synchronized (synch) {
			addHandler = true;
		}
	}
	
	/**
	 * A name added here is skipped by later scans.
	 */
	void addLogger(String name) {
		loggers.put(name, Boolean.TRUE);
	}
	
	private void scanLoggers() {
		LogManager logManager = LogManager.getLogManager();
		if (logManager == null) {
			return;
		}
		Enumeration<String> loggerNames = logManager.getLoggerNames();		
		if (loggerNames == null) {
			return;
		}
		while (loggerNames.hasMoreElements()) {
			String name = loggerNames.nextElement();
			if (! loggers.containsKey(name)) {
				Logger logger = logManager.getLogger(name);
				if (logger != null) {
					Bundle bundle = handler.getBundleFromPattern(name);
					if (bundle == null) {
						bundle = handler.getBundleFromExportedPackage(name);
					}
					if (bundle != null) {
						tracker.getBundleLogContext(bundle);
					}
					// Loggers that use parent handlers reach this handler through an ancestor that
					// carries it, so they are left alone and checked again on each pass.
					if (! logger.getUseParentHandlers()) {
						logger.addHandler(handler);
						loggers.put(name, Boolean.TRUE);
					}
					
				}
			}
		}
	}

	/**
	 * Attaches the handler to every known name, whether or not the logger uses parent handlers.
	 */
	private void reAddHandler() {
		LogManager logManager = LogManager.getLogManager();
		if (logManager == null) {
			return;
		}
		for (String name : loggers.keySet()) {
			Logger logger = logManager.getLogger(name);
			if (logger != null) {
				Bundle bundle = handler.getBundleFromPattern(name);
				if (bundle == null) {
					bundle = handler.getBundleFromExportedPackage(name);
				}
				if (bundle != null) {
					tracker.getBundleLogContext(bundle);
				}
				logger.addHandler(handler);
			}
		}
	}

	public void run() {
		while (! isDisposed) {
			synchronized (synch) {
				try {
					// Returns on timeout or on the notifyAll from disable.
					synch.wait(period);
				} catch (InterruptedException ignoreIt) {
				}
				if (isDisposed) {
					break;
				}
				if (addHandler) {
					reAddHandler();
					addHandler = false;
				}
				scanLoggers();
			}
		}
	}
	
	public void timer(int event) {
		synchronized (synch) {
			if (isDisposed) {
				return;
			}
			if (addHandler) {
				reAddHandler();
				addHandler = false;
			}
			scanLoggers();
		}
	}
}
