package com.zalnoren.util.timer;

/**
 * Timer service: notifies {@link TimerListener}s after a delay, once or periodically. A listener
 * registration is identified by the listener object and its event code; registering the same pair
 * again replaces the earlier registration.
 */
public interface Timer {

	/**
	 * Registers a listener to be notified after <code>periodMilis</code> milliseconds.
	 *
	 * @param listener the listener to notify
	 * @param priority the thread priority (1 to 10) used while the listener is notified
	 * @param timerType 0 one-shot, 1 periodic, 2 one-shot with rebounds, 3 periodic with rebounds
	 * @param periodMilis the delay before the (first) notification and between periodic ones
	 * @param event the event code passed to {@link TimerListener#timer(int)}
	 * @throws IllegalArgumentException if the listener is null, the type or the priority is invalid
	 */
	public void addNotifyListener(TimerListener listener, int priority, int timerType, long periodMilis, int event);

	/**
	 * Removes the registration of the listener for the given event code, if there is one.
	 *
	 * @param listener the registered listener
	 * @param event the event code it was registered with
	 */
	public void removeListener(TimerListener listener, int event);

	/**
	 * Notifies the listener once, after the given number of seconds, with normal priority.
	 *
	 * @param listener the listener to notify
	 * @param seconds the delay in seconds
	 * @param event the event code passed to the listener
	 */
	public void notifyAfter(TimerListener listener, int seconds, int event);

	/**
	 * Notifies the listener once, after the given number of milliseconds, with normal priority.
	 *
	 * @param listener the listener to notify
	 * @param millis the delay in milliseconds
	 * @param event the event code passed to the listener
	 */
	public void notifyAfterMillis(TimerListener listener, int millis, int event);
}
