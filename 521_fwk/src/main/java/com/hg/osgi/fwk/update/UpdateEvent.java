package com.hg.osgi.fwk.update;

/**
 * The events of the update admin (the last segment of the update event topic).
 */
public enum UpdateEvent {
	/** An update is available. */
	AVAILABLE,
	/** An update started. */
	STARTED,
	/** The update configuration (mode) changed. */
	CONFIGURATIONCHANGED,
	/** The state of the running update changed. */
	STATECHANGED;
}
