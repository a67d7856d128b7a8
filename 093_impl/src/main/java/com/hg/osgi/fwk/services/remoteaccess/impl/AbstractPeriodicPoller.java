package com.hg.osgi.fwk.services.remoteaccess.impl;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will monitor status using a user defined rate and will notify
 * listeners when the status changed.
 * 
 * 
 */
public abstract class AbstractPeriodicPoller implements TimerListener {
	private Logger logger = LoggerFactory.getLogger(AbstractPeriodicPoller.class);

	private List<PollListener> listeners;
	private Timer timer;
	private Boolean status;

	/**
	 * Create a poller with a specified timer
	 * 
	 * @param timer
	 *            used by the poller
	 */
	protected AbstractPeriodicPoller(Timer timer) {
		listeners = new ArrayList<PollListener>();
		this.timer = timer;
	}

	/**
	 * Add a listener that will be notified when status changes
	 * 
	 * @param listener
	 */
	public void addListener(PollListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove a listener
	 * 
	 * @param listener
	 */
	public void removeListener(PollListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Remove all listeners
	 */
	public void clearAllListeners() {
		listeners.clear();
	}

	/**
	 * Implement this method in the inheriting class. It will be called periodically with a
	 * fixed time-out
	 */
	public abstract void poll();

	protected void updateStatus(boolean isActive) {
		// The first call always notifies, since status starts null; after that listeners hear only
		// of real changes, e.g. true, true, false notifies twice.
		if (status != null && isActive == status) {
			status = isActive;
		} else {
			status = isActive;
			notifyListeners(isActive);
		}
	}

	public void startPolling(long interval, int timerID) {
		// The 5 and 1 passed to the timer are kept as they stand; interval and timerID come from
		// the caller, and the same timerID must be given to stopPolling.
		timer.addNotifyListener(this, 5, 1, interval, timerID);
	}

	public abstract void stopPolling();

	public void stopPolling(int timerID) {
		timer.removeListener(this, timerID);
	}

	@Override
	public void timer(int eventId) {
		logger.debug("Polling...");
		poll();
	}

	private void notifyListeners(boolean isActive) {
		// Listeners run on the polling thread in the order they were added; the list is not
		// synchronized, so adding or removing during notification can fail.
		for (PollListener listener : listeners) {
			listener.statusChanged(isActive);
		}
	}
}
