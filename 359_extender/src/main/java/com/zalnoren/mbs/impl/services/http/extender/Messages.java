/*
 * Log message templates for the HTTP extender, tied through the NLS base class to the properties
 * bundle that BUNDLE_NAME names.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Class used for external strings.
 * Those strings must be placed in the <code>messages.properties</code> file in the root directory of the class.
 */
public final class Messages extends NLS {

	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.http.extender.messages";

	public static final String LOCALE = "";

	/**
	 * Markers such as {0} and {1} show where arguments go, in argument order; ADD_COOKIE, for
	 * example, takes the cookie id and then the user name.
	 */
	public static final String PROCESS_POST = "[HTTP EXT] Processing POST request {0}";

	public static final String LOGOUT = "[HTTP EXT] Logout received for user {0}";

	public static final String INV_COOKIE = "[HTTP EXT] Invalid cookie id {0}";

	public static final String ERR_UPDATE_SERVICES = "Error updating services";

	public static final String ADD_COOKIE = "[HTTP EXT] Added auto login cookie {0} for user {1}";

	public static final String ERR_COOKIE = "[HTTP EXT] Error deleting auto login cookie {0}";

	/**
	 * Takes the blocked user as {0} and the blocking period in seconds as {1}.
	 */
	public static final String BLOCK = "[HTTP EXT] Brute force attack detected! Blocking use {0} for {1} seconds";

	public static final String PROCESS_RES = "[HTTP EXT] Sending resource {0}";

	public static final String WARN_SYSRES = "[HTTP EXT] Can't find system resource {0}";

	public static final String LOGIN_COOKIE = "[HTTP EXT] Trying auto cookie login with cookie {0}";

	/**
	 * Takes the error code first and the request URI second.
	 */
	public static final String PROCESS_ERR = "[HTTP EXT] Processing error code {0} for URI {1}";

	public static final String SESSION_COOKIE_MAX_AGE = "[HTTP EXT] The client requested max age time for the session cookie: {0}";

	public static final String LOGIN_FAILED = "[HTTP EXT] Authorization for user {0} failed!";

	public static final String ERR_UNREG_SERVLET = "[HTTP EXT] Error un-registering system servlet";

	public static final String ERR_REG_SERVLET = "[HTTP EXT] Error registering extension services";

	/**
	 * Takes the user name and then the cookie id, the reverse of ADD_COOKIE.
	 */
	public static final String LOGIN_COOKIE_1 = "[HTTP EXT] Auto cookie login for user {0} with cookie {1}";

	public static final String LOGIN = "[HTTP EXT] Trying to authorize user {0}";

	public static final String ERR_SYSRES = "[HTTP EXT] Error reading system resource {0}";

	public static final String PROCESS_GET = "[HTTP EXT] Processing GET request {0}";

	/**
	 * The private constructor prevents instances, so only the static constants are used.
	 */
	private Messages() {}
}
