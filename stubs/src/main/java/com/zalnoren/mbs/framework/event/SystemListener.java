/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.event;

/**
 * A listener of system events that can tell the event dispatcher whether its last call ran into a timeout.
 */
public interface SystemListener {

	/** @return true if the listener's processing of an event has timed out */
	boolean timeoutOccured();
}
