/*
 * Servlet filter that rejects an HTTP request with 403 Forbidden when the session holds a CSRF
 * token and the request's token differs from it. POST requests supply the token in a header, and
 * other methods supply it in a parameter, both named by CSRF_URI_PARAM. Requests pass through
 * unchecked when the session has no token or when the request or response is not HTTP.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CSRFFilterImpl implements Filter {

	final static String CSRF_ATTR = "CSRF";
	final static String CSRF_URI_PARAM = "CSRF";
	final static String[] IGNORE_SERVLETS = { "/remote/json-rpc" };

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
	                                                                                           throws IOException,
	                                                                                           ServletException {
		if ( request instanceof HttpServletRequest && response instanceof HttpServletResponse ) {
			HttpServletRequest req = (HttpServletRequest) request;
			HttpServletResponse res = (HttpServletResponse) response;

			// POST requests carry the token in a header, the others as a parameter
			String reqCsrf;
			if ( req.getMethod().equalsIgnoreCase( "POST" ) ) {
				reqCsrf = req.getHeader( CSRF_URI_PARAM );
			} else {
				reqCsrf = req.getParameter( CSRF_URI_PARAM );
			}
			// Passing true creates a session if the client has none, so this call never yields
			// null.
			String csrf = (String) req.getSession( true ).getAttribute( CSRF_ATTR );
			if ( csrf != null ) {
				if ( !csrf.equals( reqCsrf ) ) {
					res.sendError( HttpServletResponse.SC_FORBIDDEN );
					return;
				}
			}
		}
		chain.doFilter( request, response );
	}

	@Override
	public void init( FilterConfig config ) {

	}
}
