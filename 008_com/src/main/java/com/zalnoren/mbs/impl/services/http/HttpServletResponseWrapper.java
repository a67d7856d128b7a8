/*
 * Passes output, buffer control, reads and URL encoding to a wrapped response. Calls that would
 * set status, headers, cookies, content type, content length or locale do nothing, and so do
 * reset, sendError and sendRedirect. A caller can therefore write and flush body content, while
 * the wrapped response keeps its own status and headers. resetBuffer and setCharacterEncoding
 * still reach the wrapped response.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Wraps default HttpServletResponse
 * 
 *
 */

class HttpServletResponseWrapper implements HttpServletResponse {

	/**
	 * All forwarded calls go here; the constructor does not check for null.
	 */
	private HttpServletResponse core;
	
	public HttpServletResponseWrapper(HttpServletResponse response) {
		core = response;
	}
	
	//defined in ServletResponse
	public String getCharacterEncoding() {
		return core.getCharacterEncoding();
	}

	public ServletOutputStream getOutputStream() throws IOException {
		return core.getOutputStream();
	}

	public PrintWriter getWriter() throws IOException {
		return core.getWriter();
	}

	public void setContentLength(int len) {
	}

	/**
	 * Dropped like setContentLength above; setCharacterEncoding below still reaches the wrapped
	 * response.
	 */
	public void setContentType(String type) {
	}

	public void setBufferSize(int size) {
		core.setBufferSize(size);
	}

	public int getBufferSize() {
		return core.getBufferSize();
	}

	public void flushBuffer() throws IOException {
		core.flushBuffer();
	}

	public boolean isCommitted() {
		return core.isCommitted();
	}

	/**
	 * Does nothing, while resetBuffer below clears the wrapped response's buffered body without
	 * touching its status or headers.
	 */
	public void reset() {
	}

	public void setLocale(Locale loc) {
	}

	public Locale getLocale() {
		return core.getLocale();
	}
    
	//end ServletResponse
	
	//HttpServletResponse
	public void addCookie(Cookie cookie) {
	}

	public boolean containsHeader(String name) {
		return core.containsHeader(name);
	}

	public String encodeURL(String url) {
		return core.encodeURL(url);
	}

	public String encodeRedirectURL(String url) {
		return core.encodeRedirectURL(url);
	}

	public String encodeUrl(String url) {
		return core.encodeUrl(url);
	}

	public String encodeRedirectUrl(String url) {
		return core.encodeRedirectUrl(url);
	}

	/**
	 * Errors and redirects are ignored, with no output and no exception.
	 */
	public void sendError(int sc, String msg) throws IOException {
	}

	public void sendError(int sc) throws IOException {
	}

	public void sendRedirect(String location) throws IOException {
	}

	public void setDateHeader(String name, long date) {
	}

	public void addDateHeader(String name, long date) {
	}

	public void setHeader(String name, String value) {
	}

	public void addHeader(String name, String value) {
	}

	public void setIntHeader(String name, int value) {
	}

	public void addIntHeader(String name, int value) {
	}

	public void setStatus(int sc) {
	}

	public void setStatus(int sc, String sm) {
	}
    //end HttpServletResponse

	/**
	 * @see javax.servlet.ServletResponse#getContentType()
	 */
	public String getContentType() {
		return core.getContentType();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#resetBuffer()
	 */
	public void resetBuffer() {
		core.resetBuffer();
		
	}

	/**
	 * @see javax.servlet.ServletResponse#setCharacterEncoding(String)
	 */
	public void setCharacterEncoding(String charset) {
		// Passed through; on an HttpServletResponseImpl this also rewrites the charset of a
		// content type that is already set.
		core.setCharacterEncoding(charset);
	}

	// Servlet 3.x methods: the length is dropped like setContentLength, reads go to the wrapped
	// response.

	public void setContentLengthLong(long len) {
	}

	public int getStatus() {
		return core.getStatus();
	}

	public String getHeader(String name) {
		return core.getHeader(name);
	}

	public java.util.Collection getHeaders(String name) {
		return core.getHeaders(name);
	}

	public java.util.Collection getHeaderNames() {
		return core.getHeaderNames();
	}
}
