package com.zalnoren.mbs.services.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides hook for handling logout requests.
 * 
 */
public interface HttpLogoutHandler {
	/**
	 * Handles logout request.
	 * 
	 * @param request
	 *            the http request.
	 * @param response
	 *            the http response.
	 */
	void logout(HttpServletRequest request, HttpServletResponse response);
}
