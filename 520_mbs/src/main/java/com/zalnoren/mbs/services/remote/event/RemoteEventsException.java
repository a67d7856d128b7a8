package com.zalnoren.mbs.services.remote.event;

/**
 * Thrown by {@link RemoteEvents} when a subscribe or poll request cannot be served; may carry the
 * events already taken from the subscription.
 */
public class RemoteEventsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when no events were taken before the failure. Otherwise it holds the events still to
	 * hand to the caller.
	 */
	private final Object[] data;

	public RemoteEventsException(String message) {
		// No events handed over.
		this(message, null);
	}

	public RemoteEventsException(String message, Object[] data) {
		super(message);
		this.data = data;
	}

	/** Returns the events handed over with this error, or null. */
	public Object[] getData() {
		return data;
	}
}
