/*
 * Hands timer listener registrations to whichever OSGi Timer service is currently tracked. start
 * opens the tracker and stop closes it. Between those calls, addTimerListener and
 * removeTimerListener fetch the service anew on each call and do nothing further when none is
 * available.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This is custom execution context implementation uses the OSGi timer service for UPnP related operations execution.
 */
public final class UPnPOSGiExecutionContext implements UPnPExecutionContext {

	/**
	 * Index of this class's debug switch in Logger.dbgProps; level 0 traces here print only when
	 * both it and Logger.DEBUG are set.
	 */
	private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.util.UPnPOSGiExecutionContext");

    private final ServiceTracker timerTracker;

	public UPnPOSGiExecutionContext(final BundleContext bundleContext) {
		// A null customizer gives the tracker's default behaviour of tracking registered Timer
		// services as they are.
		timerTracker = new ServiceTracker(bundleContext, Timer.class.getName(), null);
	}

	/**
	 * Allows the UPnP framework to configure the execution context instance
	 */
	public void start() {
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, "UPnPOSGiExecutionContext.java", 32, "UPnPOSGiExecutionContext", "start", "UPnP execution is going to start.");
		}
		timerTracker.open();
	}

	/**
	 * Allows the UPnP framework to dispose the execution context instance
	 */
	public void stop() {
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, "UPnPOSGiExecutionContext.java", 37, "UPnPOSGiExecutionContext", "start", "UPnP execution is going to stop.");
		}
		timerTracker.close();
	}

	public void addTimerListener(final TimerListener listener, final int eventType, final long notifyAfterMilis) {
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, "UPnPOSGiExecutionContext.java", 42, "UPnPOSGiExecutionContext", "addTimerListener", "Listener: " +
					listener + "; notify after: " + notifyAfterMilis);
		}

		// getService returns null before start, after stop or when no Timer is registered, and the
		// listener is then dropped.
		final Timer timer = (Timer) timerTracker.getService();
		if (null == timer) {
			Logger.trace(1, "UPnPOSGiExecutionContext.java", 45, "UPnPOSGiExecutionContext", "addTimerListener", "Timer service is missing, cannot register: " +listener);
			return;
		}
		// The arguments 10 and 0 are the same on every call; only the listener, delay and event
		// type vary.
		timer.addNotifyListener(listener, 10, 0, notifyAfterMilis, eventType);
	}

	public void removeTimerListener(final TimerListener listener, final int eventType) {
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, "UPnPOSGiExecutionContext.java", 53, "UPnPOSGiExecutionContext", "removeTimerListener",
					"Listener: " + listener);
		}

		final Timer timer = (Timer) timerTracker.getService();
		// A missing timer is not logged here, unlike in addTimerListener.
		if (null == timer) {
			// the timer service is not available
			return;
		}

		timer.removeListener(listener, eventType);
	}
}
