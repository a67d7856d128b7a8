package com.zalnoren.mbs.services.eventadmin;

/**
 * The private side of an event that its sender prepares lazily: the event admin calls
 * {@link #prepare()} once, before the event is first handed to a handler.
 */
public interface EventPrivate {

	/**
	 * Completes the event before its first delivery.
	 */
	void prepare();
}
