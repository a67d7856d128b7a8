package com.hg.osgi.fwk.security.httppermissions.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Finds the user a request is made for: the user of its Basic authorization header, or else the
 * remote user kept in its session.
 */
public final class HttpPermissionsUtils {

	private static final String BASIC = "Basic ";

	private static final String REMOTE_USER = "org.osgi.service.http.authentication.remote.user";

	private HttpPermissionsUtils() {
	}

	/**
	 * @param request the request
	 * @return the user name, or null when the request names none
	 */
	public static String getUser(final HttpServletRequest request) {
		final String authorization = request.getHeader("Authorization");
		// The header wins over the session; the prefix match is case sensitive, so "basic " falls
		// through to the session.
		if (authorization != null && authorization.startsWith(BASIC)) {
			// Malformed Base64 makes the decoder throw IllegalArgumentException.
			final String decoded = new String(Base64.getDecoder().decode(authorization.substring(BASIC.length()).trim()),
					StandardCharsets.UTF_8);
			final int colon = decoded.indexOf(':');
			// Only the text before the first colon is the user, e.g. "user:secret" gives "user".
			return colon < 0 ? decoded : decoded.substring(0, colon);
		}
		// false: no session is created just to look up the user.
		final HttpSession session = request.getSession(false);
		return session == null ? null : (String) session.getAttribute(REMOTE_USER);
	}
}
