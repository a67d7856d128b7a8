/*
 * Implements the servlet response API as a facade over a Response object, forwarding status,
 * headers, cookies, buffer control and output to it. It also rewrites URLs with the session id and
 * an optional CSRF query parameter. An instance is made by getInstance with its request and
 * Response and stays usable until release clears both. After release most setters are silently
 * ignored, isCommitted reports true, and the stream, writer, reset and error calls throw. The
 * character encoding is cached in charset, computed on first use from the content type or the
 * default, and cleared by reset. sendRedirect writes a complete HTML page and finishes the
 * Response itself.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.io.CharacterWriter;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Wrapper for HttpServletResponse objects
 * 
 *
 */
public class HttpServletResponseImpl implements HttpServletResponse {

    /**
     * Receives the forwarded calls and is null after release; the methods that use it copy it to a
     * local and check for null first.
     */
    protected Response response;
    private Locale locale = null;
    /**
     * Cached result of getCharacterEncoding; null means it is computed again on the next call.
     */
    private String charset = null;
    /**
     * Last content type read from the headers, kept so getContentType still answers after release.
     */
    private String contentType;
    /**
     * Supplies the session and the session id origin for encodeURL, and is passed to Response by
     * sendError.
     */
    private HttpServletRequestImpl request; //the belonging request

    /**
     * Creates instance of the facade, connects it to provided Response object;
     */
    public static HttpServletResponseImpl getInstance(HttpServletRequestImpl request, Response response) {
        HttpServletResponseImpl httpRes = new HttpServletResponseImpl();
        httpRes.request = request;
        httpRes.response = response;
        return httpRes;
    }

    /**
     * Clears the belonged to it HttpServletRequestImpl and Response
     * objects so they can not be used for response processing.
     */
    public final void release() {
        // After this, isCommitted returns true, and the stream, writer and error methods throw.
        this.request = null;
        this.response = null;
    }

    /**
     * (non-Javadoc)
     * In case it is called before setContentType it will return
     * the default HTTP character encoding
     * @see javax.servlet.ServletResponse#getCharacterEncoding()
     */
    public String getCharacterEncoding() {
        if (this.charset != null) {
            return this.charset;
        }
        // Once charset is cached, a later setContentType with another charset does not change the
        // result; only reset or setCharacterEncoding replace the cached value.
        String contentType = getContentType();
        if (contentType != null) {
            charset = Utils.getParamValue(contentType, "charset");
        }
        if (charset == null) {
            // Fallback when neither setCharacterEncoding nor a charset parameter in the content
            // type gave a value.
            charset = HttpConstants.charEncoding;
        }
        return charset;
    }

    /**
     * @see javax.servlet.ServletResponse#getOutputStream()
     */
    public ServletOutputStream getOutputStream() throws IOException {
        Response response = this.response;
        if (response == null) {
            throw new IllegalStateException("Response already committed!");
        }
        return response.getOutputStream();
    }

    /**
     * @see javax.servlet.ServletResponse#getWriter()
     */
    public PrintWriter getWriter() throws IOException {
        Response response = this.response;
        if (response == null) {
            throw new IllegalStateException(
                    "Response already committed!");
        } else if (response.streamGot) {
            throw new IllegalStateException(
                    "OutputStream already got!");
        }
        response.writerGot = true;
        if (response.writer == null) {
            // The byte stream is created lazily: first choice is the socket's stream, then the
            // Response's os, and last an in-memory buffer.
            if (response.output == null) {
                if (response.socket != null) {
                    response.output = HttpOutputStream.getInstance(
                            response.socket.getOutputStream(), response);
                } else if (response.os != null) {
                    response.output = HttpOutputStream.getInstance(
                            response.os, response);
                } else {
                    response.output = HttpOutputStream.getInstance(
                            new ByteArrayOutputStream(), response);
                }
            }
            String jdkEnc = getCharacterEncoding();
            // "utf8" and "utf-8" in any case become the Java name "UTF8"; other names reach
            // CharacterWriter unchanged.
            if (jdkEnc.equalsIgnoreCase("utf8") || jdkEnc.equalsIgnoreCase("utf-8")) {
                jdkEnc = "UTF8";
            }
            // Built once; later calls return the same writer, so its encoding is fixed by the
            // first call even if the charset changes afterwards.
            response.writer = new PrintWriter(new CharacterWriter(response.output,
                    jdkEnc));
        }
        return response.writer;
    }

    /**
     * @see javax.servlet.ServletResponse#setContentLength(int)
     */
    public final void setContentLength(int len) {
        Response response = this.response;
        if (response == null || response.committed) { //ignored when there is no
                                                      // Response object or it is
                                                      // already committed
            return;
        } else {
            response.setContentLength(len);
        }
    }

    /**
     * @see javax.servlet.ServletResponse#setContentType(String)
     */
    public final void setContentType(String type) {
        Response response = this.response;
        if (response == null || response.committed) {
            return;
        }
        if (type == null) { //ignore
            return;
        }
        response.setContentType(type);
    }

    /**
     * @see javax.servlet.ServletResponse#setBufferSize(int)
     */
    public final void setBufferSize(int size) {
        Response response = this.response;
        // Unlike the other setters this one throws once committed, but a released response still
        // returns quietly.
        if (response == null) {
            return;
        } else if (response.committed) {
            throw new IllegalStateException("Response already committed!");
        } else {
            response.setBufferSize(size);
        }
    }

    /**
     * @see javax.servlet.ServletResponse#getBufferSize()
     */
    public final int getBufferSize() {
        Response response = this.response;
        // A missing Response or a size of zero or less reports HttpConstants.RESP_BUFFER_SIZE.
        return response != null && response.bufferSize > 0 ? 
        		response.bufferSize : HttpConstants.RESP_BUFFER_SIZE;
    }

    /**
     * @see javax.servlet.ServletResponse#flushBuffer()
     */
    public final void flushBuffer() throws IOException {
        Response response = this.response;
        // Nothing to flush until an output stream exists.
        if (response == null || response.output == null) {
            return;
        }
        // The writer is flushed first so the characters it holds reach output before output itself
        // is flushed.
        if (response.writer != null) {
            response.writer.flush();
        }
        response.output.flush();
    }

    /**
     * @see javax.servlet.ServletResponse#isCommitted()
     */
    public final boolean isCommitted() {
        Response response = this.response;
        return response == null || response.committed;
    }

    /**
     * @see javax.servlet.ServletResponse#reset()
     */
    public final void reset() {
        Response response = this.response;
        if (response == null || response.committed) {
            throw new IllegalStateException("Response already committed!");
        }
        // locale and charset are cleared as well, so the next getCharacterEncoding recomputes from
        // the content type or the default.
        response.reset();
        locale = null;
        charset = null;
    }

    /**
     * @see javax.servlet.ServletResponse#setLocale(Locale)
     */
    public final void setLocale(Locale loc) {
        Response response = this.response;
        // In ignoreMode the locale field stays unchanged and no header is set.
        if ((response == null) || response.ignoreMode) {
            return;
        }
        locale = loc;
        // Only the language is sent, e.g. a German locale for Austria gives "de".
        response.headers.putHeader("content-language", locale.getLanguage(), false);
    }

    /**
     * @see javax.servlet.ServletResponse#getLocale()
     */
    public final Locale getLocale() {
        return locale;
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#addCookie(Cookie)
     */
    public final void addCookie(Cookie cookie) {
        Response response = this.response;
        if (response == null)
            return;
        response.addCookie(cookie);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#containsHeader(String) 
     */
    public final boolean containsHeader(String name) {
        Response response = this.response;
        // The name is lowercased because header keys are stored in lower case, so "Content-Type"
        // finds "content-type".
        return response == null ? false : response.headers.containsKey(name.toLowerCase());
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#encodeURL(String)
     */
    public final String encodeURL(String url) {
    	HttpServletRequestImpl request = this.request;
        // getSession(false) is used, so encoding a URL never creates a session.
        ApplicationSession session = request == null ? null : 
        	(ApplicationSession) request.getSession(false);
    	// No rewriting happens when there is no session or the request's session id came from a
    	// cookie, and in that case no CSRF parameter is added either.
    	if (session == null || request.isRequestedSessionIdFromCookie) {
    		return url;
    	} else {
    		String scheme = request.getScheme() + "://";
    		boolean local = url.startsWith(scheme + request.getServerName());
    		boolean external = !local && ABSOLUTE_URL.matcher(url).matches();
    		url = external || url.startsWith(scheme) ?	//absolute urls
    				local ?
    						encode(url, session.getId()) : url
    								//external to the localhost
    				: url.startsWith("#") ? url
    								//internal js code
    						: encode(url, session.getId());
    		
    		// The CSRF token is added only to URLs that passed the session check above and do not
    		// point to another server, including "#" URLs.
    		if (HttpConstants.csrf && !external) {
    			String csrString =  (String) session.getAttribute("CSRF");
    			//add csrf only if the session holds a token
    			if (csrString != null) { 
    				url = addCSRF(url, csrString);
    			}
    		}
    		return url;
    	}
    }

    /**
     * Matches a whole string made of a scheme (a letter, then letters, digits, '+', '.' or '-')
     * followed by "://"; (?s) lets the rest contain line breaks.
     */
    private static final Pattern ABSOLUTE_URL = Pattern.compile("(?s)[a-zA-Z][a-zA-Z0-9+.-]*://.*");

    private static final String encode(String url, String id) {
        if (url == null || id == null) {
            return url;
        }
        String path = null;
        String query = null;
        String anchor = "";
        // The fragment and query are split off so the session id can be inserted directly after
        // the path.
        int pound = url.indexOf('#');
        if (pound >= 0) {
            anchor = url.substring(pound);
            url = url.substring(0, pound);
        }
        int question = url.indexOf('?');
        if (question < 0) {
            path = url;
        } else {
            path = url.substring(0, question);
            query = url.substring(question);
        }
        // E.g. "/a/b?x=1#f" becomes "/a/b" + HttpConstants.JSESSIONID_L + id + "?x=1#f".
        StringBuffer sb = new StringBuffer(path);
        sb.append(HttpConstants.JSESSIONID_L);
        sb.append(id);
        if (query != null) {
            sb.append(query);
        }
        sb.append(anchor);
        return sb.toString(); 
    }

    /**
     * Appends "CSRF=<token>" as a query parameter, before any '#' fragment. For example,
     * "p?x=1#f" becomes "p?x=1&CSRF=t#f", and "p" becomes "p?CSRF=t". A URL that is only a
     * fragment stays one: "#f" becomes "#f?CSRF=t".
     */
    String addCSRF(String url, String csrf) {
    	if (url == null || csrf == null) {
    		return  url;
    	}
    	String path = url;
    	String query = "";
    	String anchor = "";
        int pound = url.indexOf('#');
        if (pound > 0) {
        	anchor = url.substring(pound);
            path = url.substring(0, pound);
        }
        int question = path.indexOf('?');
        // An existing query is kept and joined with '&', e.g. "p?" becomes "p?&CSRF=t".
        if (question >= 0) {
            query = path.substring(question);
            path = path.substring(0, question);
        }
        
        StringBuffer sb = new StringBuffer(path);
        if (query.length() > 0) {
        	sb.append(query);
        	sb.append('&');
        } else {
        	sb.append('?');
        }
       
        sb.append("CSRF");
        sb.append('=');
        sb.append(csrf);
        sb.append(anchor);
        return sb.toString();
    }
    
    /**
     * @see javax.servlet.http.HttpServletResponse#encodeRedirectURL(String)
     */
    public final String encodeRedirectURL(String url) {
        // Redirect URLs get the same session id and CSRF treatment as ordinary links.
        return encodeURL(url);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#encodeUrl(String)
     */
    public final String encodeUrl(String url) {
        return encodeURL(url);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#encodeRedirectUrl(String)
     */
    public final String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#sendError(int, String)
     */
    public final void sendError(int sc, String msg) throws IOException {
        Response response = this.response;
        if (response == null) {
            // A released response is reported as IOException here, while sendRedirect uses
            // IllegalStateException for the same case.
            throw new IOException("Response already committed!");
        }
        response.sendError(sc, msg, request, this);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#sendError(int)
     */
    public final void sendError(int sc) throws IOException {
        Response response = this.response;
        if (response == null) {
            throw new IOException("Response already committed!");
        }
        response.sendError(sc, request, this);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#sendRedirect(String)
     */
    public final void sendRedirect(String location) throws IOException {
        Response response = this.response;
        if (response == null) {
            throw new IllegalStateException("Response already committed!");
        }
        // In ignoreMode the redirect is silently dropped and nothing is written.
        if (response.ignoreMode) {
            return;
        }
        if (response.committed) { //throws exception if committed
            throw new IllegalStateException("Response already committed!");
        }
        if (response.output != null) {
            // Content already buffered is discarded before the redirect page is written, and reset
            // also clears locale and charset.
            reset();
        }
        response.headers.putHeader("location", location, false);
        setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        response.hasCompressionSupport = false;
        // The location is HTML-escaped before it is placed in both the link target and the link
        // text.
        String fancyError = NLS
                .fmt(
                        "<html><head><title>302 Found</title></head>"
                                + "<body><h1>The Resource Has Been Temporary Moved at Another Location"
                                + "</h1>"
                                + "<p>Try at this location: <a href=\"{0}\">{0}</a></p>"
                                + "</body></html>", escapeHtml(location));
        setContentType("text/html");
        // The length is the page's character count.
        setContentLength(fancyError.length());
        response.headers.putHeader("pragma", "no-cache", false);
        // Called when no output exists yet, as the write below goes to response.output directly.
        if (response.output == null)
        	response.getDirectOutputStream();
        Buffer b = Buffer.getBuffer(fancyError.length());
        try {
            Utils.asciiGetBytes(fancyError, b);
            response.output.write(b.buff, 0, b.len);
        } finally {
            // The buffer is freed in finally, so this runs even when the write throws.
            b.freeBuffer();
        }
        response.finish();
    }

    /**
     * Escapes the characters that would let a value break out of HTML
     * text or a quoted attribute.
     */
    public static String escapeHtml(String s) {
        if (s == null) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each of the five characters is replaced by its entity and all others are copied,
            // e.g. a"<b becomes a&quot;&lt;b.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#setDateHeader(String, long)
     */
    public final void setDateHeader(String name, long date) {
        Response response = this.response;
        // Like the other header calls, this is silently ignored after release.
        if (response == null) {
            return;
        }
        response.headers.putDateHeader(name, date, true);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#addDateHeader(String, long)
     */
    public final void addDateHeader(String name, long date) {
        Response response = this.response;
        if (response == null) {
            return;
        }
        response.headers.addDateHeader(name, date, true);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#setHeader(String, String) 
     */
    public final void setHeader(String name, String value) {
        Response response = this.response;
        if (response == null) {
            return;
        }
        response.headers.putHeader(name, value, true);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#addHeader(String, String)
     */
    public final void addHeader(String name, String value) {
        Response response = this.response;
        if (response == null) {
            return;
        }
        response.headers.addHeader(name, value, true);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#setIntHeader(String, int)
     */
    public final void setIntHeader(String name, int value) {
        Response response = this.response;
        if (response == null) {
            return;
        }
        response.headers.putIntHeader(name, value, true);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#addIntHeader(String, int)
     */
    public final void addIntHeader(String name, int value) {
        Response response = this.response;
        if (response == null) {
            return;
        }
        response.headers.addIntHeader(name, value, true);
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#setStatus(int)
     */
    public final void setStatus(int sc) {
        Response response = this.response;
        if (response == null) {
            return;
        }
        if (response.ignoreMode) {
            return;
        }
        // In ignoreMode the status stays unchanged; a negative stored value reads back as 200 in
        // getStatus.
        response.status = sc;
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#setStatus(int, String)
     */
    public final void setStatus(int sc, String sm) {
        // The message is dropped and only the code is kept.
        setStatus(sc);
    }

    /**
     * @see javax.servlet.ServletResponse#getContentType()
     */
    public final String getContentType() {
        Response response = this.response;
        if (response != null) {
            // The content type is read from the headers on each call; the last value is kept
            // after release.
            contentType = (String) response.headers.get("content-type");
        }
        return contentType;
    }

    /**
     * @see javax.servlet.ServletResponse#resetBuffer()
     */
    public final void resetBuffer() {
        Response response = this.response;
        if (response == null || response.committed) {
            throw new IllegalStateException("Response already committed!");
        }
        response.resetBuffer();
    }

    /**
     * @see javax.servlet.ServletResponse#setCharacterEncoding(java.lang.String)
     */
    public final void setCharacterEncoding(String charset) {
        Response response = this.response;
        if (response == null || response.committed) {
            return;
        }
        // Stored even when null, which makes the next getCharacterEncoding compute the value
        // again.
        this.charset = charset;
        if (charset == null) {
            return;
        }
        String contentType = getContentType();

        // With no content type yet, the charset lives only in the field; with one, its charset
        // parameter is replaced, e.g. "text/html" given "UTF-8" gets a charset of UTF-8.
        if (contentType != null) {
            contentType = Utils.setParamValue(contentType, "charset", charset);
            setContentType(contentType);
        }
    }

    // Servlet 3.x methods. Header names are kept in lower case and repeated headers as one
    // comma separated value.

    public final void setContentLengthLong(long len) {
        // Narrowed to int and then subject to setContentLength's checks.
        setContentLength((int) len);
    }

    /** The status set so far, 200 when none is set. */
    public final int getStatus() {
        Response response = this.response;
        // A negative stored status means none was set.
        return response == null || response.status < 0 ? SC_OK : response.status;
    }

    public final String getHeader(String name) {
        Response response = this.response;
        return response == null ? null : response.headers.getHeader(name);
    }

    public final java.util.Collection getHeaders(String name) {
        String value = getHeader(name);
        // At most one element: the whole stored value, in which repeated headers are comma
        // separated.
        return value == null ? java.util.Collections.EMPTY_LIST : java.util.Collections.singletonList(value);
    }

    public final java.util.Collection getHeaderNames() {
        Response response = this.response;
        // A copy, so later header changes do not alter the returned list.
        return response == null ? java.util.Collections.EMPTY_LIST : new java.util.ArrayList(response.headers.keySet());
    }
}
