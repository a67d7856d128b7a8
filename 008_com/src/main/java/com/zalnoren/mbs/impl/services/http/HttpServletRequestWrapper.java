/*
 * Presents a request whose attributes, parameters, servlet path and path info can be replaced by
 * values given at construction, while every other call goes to the wrapped request. Each override
 * applies only when its constructor argument is non-null. A null table or path leaves the wrapped
 * request's value in use, and a non-null table hides the wrapped request's entries completely
 * instead of merging with them. A parameter table may hold a String or a String[] under each name,
 * and the parameter getters convert between the two forms. Attribute writes go to the same table
 * that reads use, so set and get stay consistent.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Class used for dispatching parameters and attributes,
 * wraps default HttpServletRequest
 * 
 *
 */
class HttpServletRequestWrapper implements HttpServletRequest {
	
	/**
	 * Receives every call that no override table or path replaces.
	 */
	private HttpServletRequest core = null;
	/**
	 * Servlet path reported by getServletPath when non-null.
	 */
	private String fwPath = null;
	private String pathInfo = null;
	/**
	 * Replacement parameters keyed by name; each value is a String or a String[], and any other
	 * type makes the parameter getters throw ClassCastException.
	 */
	private Hashtable parameters = null;
	/**
	 * Replacement attributes; when non-null, the wrapped request's attributes are neither read nor
	 * changed.
	 */
	private Hashtable attribs = null;
	
	public HttpServletRequestWrapper(HttpServletRequest req, String forwardedPath, 
			String pathInfo, Hashtable params, Hashtable attribs) {
		// The tables are stored by reference, so later changes the caller makes to them show
		// through this wrapper.
		core = req;
		fwPath = forwardedPath;
		this.pathInfo = pathInfo;
		this.parameters = params;
		this.attribs = attribs;
	}

	//defined in ServletRequest
	public Object getAttribute(String name) {
		// A name missing from the table gives null; the wrapped request is not consulted as a
		// fallback.
		return attribs == null ? core.getAttribute(name) : attribs.get(name);
	}

	public Enumeration getAttributeNames() {
		// With a table, the names are exactly its keys, matching what getAttribute can return.
		return attribs == null? core.getAttributeNames() : attribs.keys();
	}

	public String getCharacterEncoding() {
		return core.getCharacterEncoding();
	}

	public int getContentLength() {
		return core.getContentLength();
	}

	public String getContentType() {
		return core.getContentType();
	}

	public ServletInputStream getInputStream() throws IOException {
		return core.getInputStream();
	}

    public String getParameter(String name) {
    	if (parameters == null)
    		return core.getParameter(name);
    	Object res = parameters.get(name);
    	// A String[] yields its first element and a plain String is returned as is, e.g. {"x","y"}
    	// gives "x" and "z" gives "z"; an absent name casts null and returns null.
    	return res instanceof String[] ? ((String[])res)[0] : (String)res;
    }

	public Enumeration getParameterNames() {
		// Lists the same keys that getParameter and getParameterValues look up.
		return parameters == null ? core.getParameterNames() : parameters.keys();
	}

	public String[] getParameterValues(String name) {
		// A plain String table value is returned as a one-element array.
		if (parameters == null)
			return core.getParameterValues(name);
		Object res = parameters.get(name);
		// An absent name gives null, since the cast of null to String[] succeeds.
		return res instanceof String ? new String[] {(String) res} : (String[]) res;
	}

	public String getProtocol() {
		return core.getProtocol();
	}

	public String getScheme() {
		return core.getScheme();
	}

	public String getServerName() {
		return core.getServerName();
	}

	public int getServerPort() {
		return core.getServerPort();
	}

	public BufferedReader getReader() throws IOException {
		return core.getReader();
	}

	public String getRemoteAddr() {
		return core.getRemoteAddr();
	}

	public String getRemoteHost() {
		return core.getRemoteHost();
	}

	public void setAttribute(String name, Object o) {
		// A null value removes the attribute; the check must come first because Hashtable.put
		// throws NullPointerException on a null value.
		if (o == null) {
			removeAttribute(name);
			return;
		}
		if (attribs != null)
			attribs.put(name, o);
		else
			core.setAttribute(name, o);
	}

	public void removeAttribute(String name) {
		// Uses the same table-or-request choice as setAttribute, so an attribute set through this
		// wrapper is removed from the place it was stored.
		if (attribs != null)
			attribs.remove(name);
		else
			core.removeAttribute(name);
	}

	public Locale getLocale() {
		return core.getLocale();
	}

    public Enumeration getLocales() {
    	return core.getLocales();
    }

    public boolean isSecure() {
    	return core.isSecure();
    }

    public RequestDispatcher getRequestDispatcher(String path) {
    	return core.getRequestDispatcher(path);
    }

    public String getRealPath(String path) {
    	return core.getRealPath(path);
    }

    //defined in HttpServletRequest
    public Cookie[] getCookies() {
    	return core.getCookies();
    }

    public long getDateHeader(String name) {
		return core.getDateHeader(name);
	}

	public String getHeader(String name) {
		return core.getHeader(name);
	}

	public Enumeration getHeaders(String name) {
		return core.getHeaders(name);
	}

	public Enumeration getHeaderNames() {
		return core.getHeaderNames();
	}

	public int getIntHeader(String name) {
		return core.getIntHeader(name);
	}

	public String getMethod() {
		return core.getMethod();
	}

	public String getPathInfo() {
		// Only a non-null override wins; passing null for pathInfo cannot hide the wrapped
		// request's path info.
		return pathInfo != null ? pathInfo : core.getPathInfo();
	}

	public String getPathTranslated() {
		return core.getPathTranslated();
	}

	public String getContextPath() {
		return core.getContextPath();
	}

	public String getQueryString() {
		return core.getQueryString();
	}

	public String getRemoteUser() {
		return core.getRemoteUser();
	}

	public boolean isUserInRole(String role) {
		return core.isUserInRole(role);
	}

	public Principal getUserPrincipal() {
		return core.getUserPrincipal();
	}

	public String getRequestedSessionId() {
		return core.getRequestedSessionId();
	}

	public String getRequestURI() {
		return core.getRequestURI();
	}

	public String getServletPath() {
		// Same rule as getPathInfo: a null forwarded path falls back to the wrapped request's
		// servlet path.
		return fwPath != null? fwPath : core.getServletPath();
	}

	public HttpSession getSession(boolean create) {
		return core.getSession(create);
	}

    public HttpSession getSession() {
    	return core.getSession();
    }

    public boolean isRequestedSessionIdValid() {
    	return core.isRequestedSessionIdValid();
    }

    public boolean isRequestedSessionIdFromCookie() {
    	return  core.isRequestedSessionIdFromCookie();
    }

    public boolean isRequestedSessionIdFromURL() {
    	return core.isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdFromUrl() {
    	return core.isRequestedSessionIdFromUrl();
    }

    /**
     * @see HttpServletRequest#getAuthType()
     */
	public String getAuthType() {
		return core.getAuthType();
	}

	public StringBuffer getRequestURL() {
		return core.getRequestURL();
	}

    public String getLocalAddr() {
	    return core.getLocalAddr();
	}
	
    public String getLocalName() {
        return core.getLocalName();
    }
    
    public int getLocalPort() {
        return core.getLocalPort();
    }
    
	/**
	 * Reads the parameters table when present, like getParameter and getParameterNames;
	 * otherwise reads the wrapped request.
	 */
	public Map getParameterMap() {
		if (parameters == null)
			return core.getParameterMap();
		// A new map on each call, so changes to it do not reach the parameters table.
		Map res = new HashMap();
		for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			// Values go through getParameterValues, so each entry is a String[]; e.g. a table
			// holding "z" under "b" yields b -> {"z"}.
			res.put(name, getParameterValues(name));
		}
		return res;
	}
	
	public int getRemotePort() {
		return core.getRemotePort();
	}
	
	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
	    core.setCharacterEncoding(env);
	}

	// Servlet 3.x methods, passed to the wrapped request.

	public javax.servlet.ServletContext getServletContext() {
		return core.getServletContext();
	}

	public javax.servlet.AsyncContext startAsync() {
		return core.startAsync();
	}

	public javax.servlet.AsyncContext startAsync(javax.servlet.ServletRequest servletRequest,
			javax.servlet.ServletResponse servletResponse) {
		return core.startAsync(servletRequest, servletResponse);
	}

	public boolean isAsyncStarted() {
		return core.isAsyncStarted();
	}

	public boolean isAsyncSupported() {
		return core.isAsyncSupported();
	}

	public javax.servlet.AsyncContext getAsyncContext() {
		return core.getAsyncContext();
	}

	public javax.servlet.DispatcherType getDispatcherType() {
		return core.getDispatcherType();
	}

	public long getContentLengthLong() {
		return core.getContentLengthLong();
	}

	public boolean authenticate(javax.servlet.http.HttpServletResponse response) throws IOException, javax.servlet.ServletException {
		return core.authenticate(response);
	}

	public void login(String username, String password) throws javax.servlet.ServletException {
		core.login(username, password);
	}

	public void logout() throws javax.servlet.ServletException {
		core.logout();
	}

	public java.util.Collection getParts() throws IOException, javax.servlet.ServletException {
		return core.getParts();
	}

	public javax.servlet.http.Part getPart(String name) throws IOException, javax.servlet.ServletException {
		return core.getPart(name);
	}

	public String changeSessionId() {
		return core.changeSessionId();
	}

	public javax.servlet.http.HttpUpgradeHandler upgrade(Class handlerClass) throws IOException, javax.servlet.ServletException {
		return core.upgrade(handlerClass);
	}
}
