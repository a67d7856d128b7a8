package com.zalnoren.mbs.services.wa.events;

import com.zalnoren.mbs.services.wa.events.util.CloseData;

/**
 * <p>Enumeration of the supported subProtocol versions for the Remote Events application</p>
 */
public enum EventsSubProtocol {
	/**
	 * The first value is matched exactly against the negotiated subprotocol; the second is the
	 * type string EventsWebSocket compares against "legacy" and "text".
	 */
	LEGACY("osgi.events.legacy", "legacy"),
	V1_TEXT("osgi.events.v1-text", "text"),
	V1_BINARY("osgi.events.v1-binary", "binary");

	private final String fullVersion;
	private final String type;
	
	
	EventsSubProtocol(String fullVersion, String type) {
		this.fullVersion = fullVersion;
		this.type = type;
	}
	
	public String getSubProtocol() {
		return fullVersion;
	}
	
	/**
	 * <p>Checks if the passed version is supported and returns the according EventsSubProtocol enum.</p>
	 * <p>If the version isn't valid EventsException is thrown.</p>
	 * @return the supported version.
	 * @throws EventsException if the version isn't supported
	 */
	public static EventsSubProtocol getSupportedVersion(String fullVersion) {
		final EventsSubProtocol[] allVersions = EventsSubProtocol.values();
		for (EventsSubProtocol eventsSubProtocol : allVersions) {
			// Case-sensitive match; a null fullVersion throws NullPointerException here, not
			// EventsException.
			if (fullVersion.equals(eventsSubProtocol.fullVersion)) {
				return eventsSubProtocol;
			}
		}
		// Any unknown version ends here, so callers get a close code and reason ready to send.
		throw new EventsException(CloseData.UNSUPPORTED_VERSION.getCode(), CloseData.UNSUPPORTED_VERSION.getReason());
	}
	
	public String getType() {
		return this.type;
	}
}
