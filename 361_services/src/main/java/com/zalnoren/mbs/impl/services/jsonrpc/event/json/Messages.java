/*
 * Holds the English log message templates for the remote event handler; the {0} and {1}
 * placeholders are filled through NLS.fmt, for example NEW_SESSION_MANAGER with the session id.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.event.json;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
	

	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.remote.eahandler.json.messages"; //$NON-NLS-1$

	public static final String LOCALE = ""; //$NON-NLS-1$

	//the parameter is the subscription
	public static final String ERROR_MAX_QUEUE_LENGTH = "Maximum queue size reached for {0}. Discarding the oldest entries";  //$NON-NLS-1$

	public static final String NEW_SESSION = "Created {0}"; //$NON-NLS-1$
	
	public static final String NEW_SESSION_MANAGER = "Created a new event manager for session {0}"; //$NON-NLS-1$

	/**
	 * {0} is the subscription's text form and {1} its tracking id.
	 */
	public static final String ERROR_TIMEOUT = "Timeout reading {0}. Please check if forgot to call unsubscribe({1})"; //$NON-NLS-1$

	public static final String SHARED_SESSIONS = "Using Shared Session Manager"; //$NON-NLS-1$

	public static final String POLL_MATCH = "There are {0} events for tracking id {1}"; //$NON-NLS-1$

	public static final String ERR_NO_SUBSCR = "There is no subscription with ID {0}. Poll method failed!"; //$NON-NLS-1$
	
	/**
	 * Activator.stop fills {0} with the number of session managers.
	 */
	public static final String CLEANUP_ALL = "Cleaning up {0} subscriptions"; //$NON-NLS-1$
	
	public static final String CLOSING_SUBSR = "Closing {0}"; //$NON-NLS-1$
	
	/**
	 * Only the static constants are meant for use.
	 */
	private Messages() {
		// prevents instantiation
	}
}
