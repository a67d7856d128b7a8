package com.zalnoren.util.timer;

/**
 * Receives the notifications of the {@link Timer} service for which it was registered.
 */
public interface TimerListener {

	/**
	 * Called by the timer when a notification registered for this listener is due.
	 *
	 * @param event the event code given when the listener was registered
	 */
	public void timer(int event);
}
