package com.zalnoren.mbs.impl.services.deploymentadmin;

import com.zalnoren.util.time.Time;

import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

/**
 * The DeploymentEventListener class is used for waiting until a particular Framework event occurs.
 */
public final class DeploymentEventListener implements FrameworkListener {

	private Object mEventsMonitor = new Object();

	private FrameworkEvent mReceivedEvent;

	private int mFwEventType;

	private long mTimeout;

	/**
	 * @param aTimeout The maximum time to wait for the event.
	 * @param aEventType The Framework event type to wait for.
	 */
	public DeploymentEventListener(long aTimeout, int aEventType) {
		this.mTimeout = aTimeout;
		this.mFwEventType = aEventType;
	}

	/**
	 * Clears all arrived events.
	 */
	public void clear() {
		// Must be called before starting the action that triggers the event, or a matching event
		// from an earlier run is returned at once.
		synchronized (this.mEventsMonitor) {
			this.mReceivedEvent = null;
		}
	}

	/**
	 * Waits until the specified Framework event type occurs or the timeout expires.
	 */
	public FrameworkEvent waitForFrameworkEvent() {
		try {
			synchronized (this.mEventsMonitor) {
				long startTime = Time.getTick();
				// The remaining time is recomputed after each wake-up, so spurious or unrelated
				// wake-ups do not extend the total wait; a timeout of zero or less returns without
				// waiting.
				for (long remainingTime = mTimeout; (null == mReceivedEvent)
						&& (remainingTime > 0) ; remainingTime = mTimeout - (Time.getTick() - startTime)) {
					// wait(0) would block forever, which the remainingTime > 0 check prevents.
					mEventsMonitor.wait(remainingTime);
				}
				// Null means the timeout expired before a matching event arrived.
				return mReceivedEvent;
			}
		} catch (InterruptedException ie) {
			DeploymentActivator.warning("Exception is thrown!", ie);
			return null;
		}
	}
	
	public void frameworkEvent(FrameworkEvent aEvent) {
		synchronized (this.mEventsMonitor) {
			if (this.mFwEventType == aEvent.getType()) {
				// Only the latest matching event is kept; earlier ones are overwritten.
				this.mReceivedEvent = aEvent;
				mEventsMonitor.notifyAll();
			}
		}
	}

}
