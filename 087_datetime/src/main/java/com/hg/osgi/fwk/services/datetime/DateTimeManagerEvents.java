package com.hg.osgi.fwk.services.datetime;

/**
 * Enumeration of all possible events occurring on system
 */
public enum DateTimeManagerEvents {

	/** added event. */
	ADDED,
	/** removed event. */
	DELETED,
	/** modified event. */
	MODIFIED,
	/** opened event. */
	OPENED,
	/** closed event. */
	CLOSED,
}
