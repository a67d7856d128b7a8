/*
 * Holds the handler's exception and log message texts as constants; {0} marks where a value is
 * inserted into the message.
 */
package com.zalnoren.mbs.impl.services.remote.dmt;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Constant strings used in the Remote DMT Handler.
 */
public final class Messages extends NLS {

	/**
	 * Base name of the properties resource that NLS associates with these messages.
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.remote.dmt.messages"; //$NON-NLS-1$
	public static final String LOCALE = ""; //$NON-NLS-1$

	static public final String EX_NO_DMT = LOCALE + "[DMT Remote Handler] No DmtAdmin found!";
	static public final String EX_INVALID_SESSION_ID = LOCALE + "Invalid session id: {0} ";


	static public final String ERR_THREAD_WAIT_INTERRUPTED = LOCALE + "[DMT Remote Handler] Thread wait interrupted: {0} ";
	static public final String ERR_LOCK_WAIT_TIMEOUT = LOCALE + "[DMT Remote Handler] Thread wait for lock timed out!";
	static public final String ERR_GET_SHORT_NODE_INFO = LOCALE + "[DMT Remote Handler] Error getting short node info!";

	/**
	 * Every member is static, so no instance is needed.
	 */
	private Messages() {
		// do not instantiate
	}
}
