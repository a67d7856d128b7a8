package com.zalnoren.mbs.services.iconnection;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * A session that is timed out when it is not used for a time: each use calls {@link #accessed()},
 * which starts the time again on the Timer service; when it passes, {@link #timedOut()} is called.
 */
public abstract class TimeoutSession implements TimerListener {

	private final BundleContext bundleContext;

	private final int timeout;

	private ServiceReference timerRef;

	private Timer timer;

	/**
	 * @param bundleContext the context to get the Timer service with
	 * @param timeout the seconds of disuse after which the session times out; 0 or less for never
	 */
	protected TimeoutSession(BundleContext bundleContext, int timeout) {
		this.bundleContext = bundleContext;
		this.timeout = timeout;
	}

	/**
	 * Marks the session as used now.
	 */
	protected synchronized void accessed() {
		// With no timeout, the Timer service is never looked up.
		if (timeout <= 0) {
			return;
		}
		// The Timer is got on first use and kept until ungetTimer.
		if (timer == null) {
			timerRef = bundleContext.getServiceReference(Timer.class.getName());
			// With no Timer service now, this use is not timed. The lookup is tried again on the
			// next use.
			if (timerRef == null) {
				return;
			}
			timer = (Timer) bundleContext.getService(timerRef);
			if (timer == null) {
				timerRef = null;
				return;
			}
		}
		// Dropping the earlier notification first restarts the time instead of adding a second
		// one.
		timer.removeListener(this, 0);
		timer.notifyAfter(this, timeout, 0);
	}

	/**
	 * Stops the timing and releases the Timer service.
	 */
	public synchronized void ungetTimer() {
		if (timer != null) {
			timer.removeListener(this, 0);
			bundleContext.ungetService(timerRef);
			timer = null;
			timerRef = null;
		}
	}

	public void timer(int event) {
		synchronized (this) {
			// A notification that comes after ungetTimer is dropped. timedOut runs outside the
			// lock, so it may call back into the synchronized methods.
			if (timer == null) {
				return;
			}
		}
		timedOut();
	}

	/**
	 * Called when the session was not used for the timeout.
	 */
	public abstract void timedOut();

	/**
	 * @return the session's name in log messages
	 */
	protected abstract String getSessionIdString();
}
