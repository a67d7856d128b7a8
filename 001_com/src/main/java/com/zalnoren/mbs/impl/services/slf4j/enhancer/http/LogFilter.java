package com.zalnoren.mbs.impl.services.slf4j.enhancer.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.osgi.service.useradmin.Authorization;
import org.slf4j.MDC;

/**
 * Filter that sets the user and requested URI when available.
 */

class LogFilter implements Filter {

	//name of the user MDC property
	private static final String MDC_USER = "http.user";
	
	//name of the REQ_URI MDC property
	private static final String MDC_URI = "http.uri";
	
	//name of the REMOTE_ADDR MDC property
	private static final String MDC_REMOTE_HOST = "http.remoteAddress";
	
	/**
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * Searches for a specified attribute.
	 * @param request where to search
	 * @param attribute attribute name to be searched
	 * @return value of the attribute if found,
	 *         <code>null</code> otherwise
	 */
	private static Object findAttribute(final ServletRequest request, 
			final String attribute) {
		Object ret = request.getAttribute(attribute);
		
		// The session is consulted only when the request has no such attribute; a request value
		// always wins over a session value.
		if(null == ret) {
			// getSession(false) avoids creating a new session just to look up an attribute.
			final HttpSession session = request instanceof HttpServletRequest ?
					((HttpServletRequest)request).getSession(false) : null;
			if(null != session) {
				ret = session.getAttribute(attribute);
			}
		}
		
		return ret;
	}
	
	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, 
	 *     javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(final ServletRequest request, 
			final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {

		// find the authenticated user as by HTTP
		Object user = findAttribute(request, 
				"org.osgi.service.http.authentication.remote.user");
		
		// UserAdmin authorization is used only when the HTTP authentication attribute is absent.
		if(null == user) {
			// find the authenticated user as by UserAdmin
			final Object auth = findAttribute(request, 
					"org.osgi.service.useradmin.authorization");
			if(auth instanceof Authorization) {
				user = ((Authorization)auth).getName();
			}
		}
		
		// The MDC always gets a user value, so log patterns referring to it never print empty.
		if(null == user) {
			user = "n/a";
		}

		// put the user and the remoteAddress into the MDC
		MDC.put(MDC_USER, user.toString());
		MDC.put(MDC_REMOTE_HOST, request.getRemoteAddr());
		
		//set the REQ_URI if the request is a servlet one
		if(request instanceof HttpServletRequest) {
			MDC.put(MDC_URI, ((HttpServletRequest)request).getRequestURI());			
		}
		
		//delegate to the chain
		try {
			// The finally block clears the MDC even if the chain throws, so a pooled thread never
			// carries this request's user or address into the next one.
			chain.doFilter(request, response);
		} finally {
			//remove the registered properties while the request is over
			MDC.remove(MDC_URI);			
			MDC.remove(MDC_USER);
			MDC.remove(MDC_REMOTE_HOST);
		}
	}
}
