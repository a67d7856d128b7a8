package com.zalnoren.util.ref;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Static reference to the {@link Timer} service. Each call looks the Timer service up through the
 * context of the bundle that holds this class and passes the call on. While no Timer service is
 * registered, registrations are dropped and removals do nothing.
 */
public final class TimerRef {

	private TimerRef() {
	}

	/**
	 * Notifies the listener once after the given delay, with normal priority.
	 *
	 * @param listener the listener
	 * @param millis the delay in milliseconds
	 * @param event the event code passed to the listener
	 */
	public static void notifyAfter(TimerListener listener, long millis, int event) {
		addNotifyListener(listener, Thread.NORM_PRIORITY, 0, millis, event);
	}

	/**
	 * See {@link Timer#addNotifyListener(TimerListener, int, int, long, int)}.
	 */
	public static void addNotifyListener(TimerListener listener, int priority, int timerType, long periodMilis,
			int event) {
		// The context is null when this class was not loaded from a bundle or its bundle has not
		// started. In that case the call does nothing.
		BundleContext bc = context();
		ServiceReference<Timer> ref = bc == null ? null : bc.getServiceReference(Timer.class);
		Timer timer = ref == null ? null : bc.getService(ref);
		if (timer != null) {
			try {
				timer.addNotifyListener(listener, priority, timerType, periodMilis, event);
			} finally {
				// Every successful getService is paired with ungetService, even when the Timer
				// throws, so this bundle's use count of the service returns to where it was.
				bc.ungetService(ref);
			}
		}
	}

	/**
	 * See {@link Timer#removeListener(TimerListener, int)}.
	 */
	public static void removeListener(TimerListener listener, int event) {
		// Same lookup as addNotifyListener. With no Timer service the listener stays wherever it
		// was.
		BundleContext bc = context();
		ServiceReference<Timer> ref = bc == null ? null : bc.getServiceReference(Timer.class);
		Timer timer = ref == null ? null : bc.getService(ref);
		if (timer != null) {
			try {
				timer.removeListener(listener, event);
			} finally {
				bc.ungetService(ref);
			}
		}
	}

	private static BundleContext context() {
		// FrameworkUtil.getBundle gives null when the class did not come from a bundle class
		// loader.
		Bundle bundle = FrameworkUtil.getBundle(TimerRef.class);
		return bundle == null ? null : bundle.getBundleContext();
	}
}
