/*
 * HttpContext that admits every request, resolves resources as Class.getResource does on this
 * class, and returns no MIME type so the HttpService chooses its default.
 */
package com.zalnoren.mbs.impl.services.io.http;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

class HttpContexImpl implements HttpContext{
	   public HttpContexImpl() {
	    }

	    public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
	        return true;
	    }

	    public java.net.URL getResource(String name) {
	        return this.getClass().getResource(name);
	    }

	    public java.lang.String getMimeType(String name) {
	        return null;
	    }	
}
