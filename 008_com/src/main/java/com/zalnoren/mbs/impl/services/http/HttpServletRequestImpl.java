/*
 * Adapts a parsed HTTP Request and its Response to the servlet HttpServletRequest interface,
 * deriving most values lazily from the request's headers, socket and fields and caching them in
 * instance fields. Instances come from getInstance, and release drops the links to request,
 * response and session, after which most getters return what was cached earlier or a default such
 * as null, -1 or an empty enumeration. Sessions are resolved from a session cookie or a
 * URL-supplied id against the server manager's session table, and new ids come from a static
 * generator that initSessionIdGen must build first. Body access goes through getInputStream or
 * getReader, both of which send 100 Continue when asked for; once one has been used, the other
 * throws. A limited async mode keeps a latch that awaitAsync blocks on until the context's
 * complete is called.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.util.RandomIDGenerator;
import com.zalnoren.util.io.CharacterReader;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Declared final so servlet code cannot subclass it; its lazy caches are filled without any
 * locking, and only asyncDone is volatile.
 */
public final class HttpServletRequestImpl implements HttpServletRequest {

    /**
     * 100-continue string constant
     */
    private static final String EXPECT_CONTINUE = "100-continue";
    /**
     * expect string constant
     */
    private static final String EXPECT_HEADER = "expect";
    /**
     * If the certificate chain attributes are initialized.
     */
    private boolean certificatesInited = false;

    /**
     * Request without which no request can be processed.
     */
    protected Request request = null;
    /**
     * Attributes from request.
     */
    protected Hashtable attributes = null;
    /**
     * Parameters
     */
    private ImmutableHashTable parameters = null;
    /**
     * If reader have or have not got
     */
    protected boolean readerGot = false;
    /**
     * If stream have or have not got
     */
    protected boolean streamGot = false;
    /**
     * Charset is if was set
     */
    private String charset = null;
    /**
     * If charset was initialized
     */
    private boolean charsetInited = false;
    /**
     * States if params are initialized
     */
    protected boolean paramsInited = false;
    /**
     * Client's accept languages
     */
    private Vector locales = null;
    /**
     * Cookies associated with this request
     */
    private Cookie[] cookies = null;
    /**
     * If cookies are inited.
     */
    private boolean cookiesInited = false;
    /**
     * The the requested session id is got from URL.
     */
    protected boolean isRequestedSessionIdFromURL = false;
    /**
     * The the requested session id is got from the session cookie.
     */
    protected boolean isRequestedSessionIdFromCookie = false;

    /**
     * The session of this context.
     */
    private ApplicationSession currentSession = null;
    /**
     * if session is initialized.
     */
    protected boolean sessionInited = false;
    /**
     * if dispatcher changes servlet path.
     */
    protected String forwardedServletPath = null;

    /**
     * http response
     */
    private Response response;

    /**
     * contains remote addr info
     */
    private String remoteAddr;
    /**
     * contains remote host info
     */
    private String remoteHost;
    /**
     * server name
     */
    private String serverName;
    /**
     * port
     */
    private int port = -1;
    /**
     * protocol
     */
    private String protocol;
    /**
     * is secure
     */
    private boolean isSecure;
    /**
     * method
     */
    private String method;
    /**
     * path info
     */
    private String pathInfo;
    /**
     * query
     */
    private String query;
    /**
     * request uri
     */
    private String requestURIRaw;
    /**
     * scheme
     */
    private String scheme;
    /**
     * content type
     */
    private String contentType;

    /**
     * socket to the client
     */
    private Socket socket;

    /**
     * get instance
     * @param request
     * @param response
     * @return instance
     */
    public static HttpServletRequestImpl getInstance(
            Request request, Response response) {
        // The socket is copied into its own field so that getLocalAddr, getLocalName, getLocalPort
        // and getRemotePort still answer after release clears request.
        HttpServletRequestImpl httpReq = new HttpServletRequestImpl();
        httpReq.request = request;
        httpReq.response = response;
        httpReq.socket = request.socket;
        return httpReq;
    }

    /**
     * Shared by every request; getSessionId dereferences it, so initSessionIdGen has to have run
     * before the first session is created or session creation fails with a NullPointerException.
     */
    static RandomIDGenerator idGen;
    /**
     * Initializes the session id generator, falling back to MD5 if the
     * configured hash algorithm is not available.
     */
    static void initSessionIdGen() throws NoSuchAlgorithmException {
        MessageDigest digest = null;
        Log log = HttpActivator.log;
        try {
            // Tries the configured hash algorithm first; on failure the warning is logged only
            // when a log exists at level 2 or higher, and then MD5 is used.
            digest = MessageDigest.getInstance(HttpActivator.SESSION_ID_HASH_ALG);
        } catch (NoSuchAlgorithmException nsae) {
            if (log != null && log.getLogLevel() >= 2) {
                log.warning(NLS.fmt("Can't load algorithm {0}, will use {1} as default",
                        HttpActivator.SESSION_ID_HASH_ALG, "MD5"), nsae);
            }
            // If MD5 is unavailable as well, this NoSuchAlgorithmException leaves the method and
            // idGen stays as it was.
            digest = MessageDigest.getInstance("MD5");
        }
        // The generator combines the configured id length with whichever digest was obtained
        // above.
        idGen = new RandomIDGenerator(HttpActivator.SESSION_ID_LEN, digest);
    }

    /**
     * Cached fields such as method, protocol, scheme and port are left set, so after release those
     * getters keep returning earlier results, while values never read before release come back as
     * null or -1.
     */
    public void release() {
        request = null;
        response = null;
        currentSession = null;
    }

    /**
     * Initialize the attributes with the certificates chain of the
     * request's socket.
     */
    private void initCertificates() {
        // Runs at most once per instance and only when the server runs in secure mode; the flag is
        // set before the attempt, so a failed lookup is not retried.
        if (HttpActivator.IS_SECURE && !certificatesInited) {
            Request request = this.request;
            // Returns without setting the flag, because after release there is no socket left to
            // read certificates from.
            if (request == null)
                // If the request is closed, return.
                return;
            certificatesInited = true;

            // The chain is read only when configured to do so and when this particular request
            // arrived on a secure socket.
            if (HttpConstants.getCertificateChain && request.socket != null &&
                    request.isSecure) {
                try {
                    // Created on demand with the same small size and load factor 1 as in
                    // setAttribute, because most requests carry no attributes.
                    if (attributes == null)
                        attributes = new Hashtable(5, 1);
                    SSLUtil.addCertificateKey(attributes, request.socket);
                } catch (Throwable e) {
                    HttpActivator.log.error("[HTTP] Error while " +
                            "getting certificate chain. No X509Certificate" +
                            " attribute will be present.", e);
                }
            }
        }
    }

    /**
     * Get attribute
     */
    public Object getAttribute(String name) {
        // Certificate attributes are added lazily, so this call makes them visible before the
        // first lookup.
        initCertificates();
        return attributes == null ? null : attributes.get(name);
    }

    /**
     * Get all attribute names.
     */
    public Enumeration getAttributeNames() {
        initCertificates();
        // An empty enumeration stands in when no attribute was ever set, so callers never get
        // null.
        return attributes == null ? new Vector(0).elements()
                : attributes.keys();
    }

    /**
     * Get charset
     */
    public String getCharacterEncoding() {
        // The charset parameter of Content-Type is parsed only once; setCharacterEncoding also
        // sets charsetInited, so an explicit encoding always wins over the header.
        if (!charsetInited) {
            String contentType = getContentType();
            if (contentType != null)
                charset = Utils.getParamValue(contentType, "charset");
        }
        // Marked even when there is no Content-Type, so a null result is cached as well and the
        // header is not consulted again.
        charsetInited = true;
        return charset;
    }

    /**
     * Get content Length
     */
    public int getContentLength() {
        // After release the length is unknown, reported as -1.
        Request request = this.request;
        if (request != null)
            return request.getContentLength();
        return -1;
    }

    /**
     * Get content type
     */
    public String getContentType() {
        Request request = this.request;
        // Looked up under the lowercase key "content-type"; a missing header leaves the field
        // null, so the lookup repeats on each call.
        if (contentType == null && request != null)
            contentType = (String)
                    request.headers.get("content-type");
        return contentType;
    }

    /**
     * Get servlet input stream
     * @throws IOException
     */
    public ServletInputStream getInputStream() throws IOException {
        // Body data can be consumed as bytes or as characters but not both, so a prior getReader
        // makes this throw.
        if (readerGot)
            throw new IllegalStateException("Reader has already been got!");
        if (request == null)
            throw new IOException("Stream closed");
        // A client that sent "Expect: 100-continue" waits for the interim response before sending
        // the body, so it must go out before the stream is handed over.
        if (expectsContinue())
            response.sendContinue();
        ServletInputStream servletInputStr =
                request.getProperStream();
        // Set only after the stream was obtained, so a failing getProperStream does not block a
        // later getReader.
        streamGot = true;
        return servletInputStr;
    }

    /**
     * Get reader
     */
    public BufferedReader getReader() throws IOException {
        if (streamGot)
            throw new IllegalStateException("Stream has already been got!");
        if (request == null)
            throw new IOException("Stream closed");
        if (expectsContinue())
            response.sendContinue();
        // Unlike getInputStream, the flag is set before the stream is obtained, so getInputStream
        // is refused from here on even if obtaining the stream fails.
        readerGot = true;
        ServletInputStream servletInputStr =
                request.getProperStream();
        // getCharacterEncoding is called for its side effect of filling charset, which the reader
        // then uses; with no charset the CharacterReader default applies.
        return new BufferedReader( getCharacterEncoding() != null
                ? new CharacterReader(servletInputStr, charset)
                : new CharacterReader(servletInputStr));
    }

    /**
     * Get parameter
     */
    public String getParameter(String name) {
        // Returns the first element of the value array, so for a name given several times only one
        // value is seen; null when the name is absent.
        String[] as = getParameterValues(name);
        if (as != null) {
            return as[0];
        } else {
            return null;
        }
    }

    /**
     * Get parameter names
     */
    public Enumeration getParameterNames() {
        // Utils.initParameters is called before every read so that the parameters table is filled
        // on first use, whichever accessor comes first.
        Utils.initParameters(this);
        if (parameters != null) {
            return parameters.keys();
        } else {
            return new Vector(0).elements();
        }
    }

    /**
     * Get parameter values
     */
    public String[] getParameterValues(String name) {
        Utils.initParameters(this);
        // Values are stored as String arrays, one per parameter name; null means no parameters at
        // all or no such name.
        return parameters == null ? null
                : (String[]) parameters.get(name);
    }

    /**
     * Get Protocol
     */
    public String getProtocol() {
        Request request = this.request;
        if (protocol == null && request != null)
            try {
                // A request without a version token is treated as HTTP/1.0; otherwise the version
                // bytes are decoded with the server's character encoding and cached.
                protocol = request.httpVersion == null
                        ? "HTTP/1.0"
                        : request.httpVersion.getString(HttpConstants.charEncoding);
            } catch (UnsupportedEncodingException e) {
                // Never happened.
            }
        return protocol;
    }

    /**
     * Get scheme
     */
    public String getScheme() {
        Request request = this.request;
        // Derived only from whether the request arrived on a secure socket, then cached.
        if (scheme == null && request != null)
            scheme =
                    request.isSecure ? "https" : "http";
        return scheme;
    }

    /**
     * Get server name
     */
    public String getServerName() {
        // Uses the Host header without its port; for example "example.org:8080" gives
        // "example.org", and "[::1]:8080" gives "[::1]" because the colon search starts at the
        // closing bracket of an IPv6 literal.
        Request request = this.request;
        if (serverName == null && request != null) {
            String temp = (String) request.headers.get("host");
            if (temp != null) {
                int fromIndex = 0;
                int j = temp.indexOf(']');
                if (j > -1)
                    fromIndex = j;
                int i = temp.indexOf(':', fromIndex);
                if (i > -1)
                    temp = temp.substring(0, i);
                // A header-derived name is returned without being cached, so the header is parsed
                // again on each call; a blank host falls through to the fallback below.
                if (temp.trim().length() > 0)
                    return temp;
            }
            // Fallback when Host is missing or blank: the socket's local host name, or "localhost"
            // when there is no socket, and this value is cached.
            serverName =
                    request.socket != null ? request.socket.getLocalAddress().getHostName() :
                            "localhost";
        }
        return serverName;
    }

    /**
     * These statics record a one-time reflective lookup used by getServerPort when the request has
     * no server object.
     */
    static boolean okLoaded = false;
    static boolean triedLoading = false;
    static Method javaNetSocketGetLocalSocketAddressMethod = null;
    static Method javaNetInetSocketAddressGetPort = null;
    /**
     * Looks up, via reflection, the methods used to obtain the local port
     * of the socket.
     */
    static void tryLoading() {
        // Finds Socket.getLocalSocketAddress and InetSocketAddress.getPort by reflection; any
        // failure is swallowed and leaves okLoaded false.
        try {
            Class[] clazzes = new Class[0];
            Class javaNetInetSocketAddressClass = Class.forName("java.net.InetSocketAddress");
            javaNetInetSocketAddressGetPort = javaNetInetSocketAddressClass.getMethod("getPort", clazzes);
            Class javaNetSocketClass = Class.forName("java.net.Socket");
            javaNetSocketGetLocalSocketAddressMethod = javaNetSocketClass.getMethod("getLocalSocketAddress", clazzes);
            okLoaded = true;
        } catch (Throwable throwable) {
        }
        // Set whether or not the lookup worked, so the reflection is attempted only once per
        // class.
        triedLoading = true;
    }
    /**
     * Shared empty argument array for the no-argument reflective calls.
     */
    static Object[] params = new Object[0];

    /**
     * Get server port.
     */
    public int getServerPort() {
        Request request = this.request;
        // -1 means not yet known; a failed lookup leaves it at -1, so it is tried again on the
        // next call.
        if (port == -1 && request != null) {
            // The listening server's configured port is preferred; the socket's local port is used
            // only when there is no server object.
            if (request.server != null) {
                port = request.server.port;
            } else {
                if (!triedLoading)
                    tryLoading();
                if (okLoaded)
                    try {
                        // Asks the socket for its local address and then that address for its
                        // port; any exception is ignored and port stays -1.
                        Object localSocketAddress = javaNetSocketGetLocalSocketAddressMethod.invoke(request.socket, params);
                        if (localSocketAddress != null) {
                            Object portO = javaNetInetSocketAddressGetPort.invoke(localSocketAddress, params);
                            if (portO != null && portO instanceof Integer)
                                port = ((Integer) portO).intValue();
                        }
                    } catch (Throwable throwable) {
                    }
            }
        }
        return port;
    }

    /**
     * Get remote address
     */
    public String getRemoteAddr() {
        Request request = this.request;
        // The client's numeric address is read from the socket once and cached.
        if (remoteAddr == null && request != null &&
                request.socket != null)
            remoteAddr = request.socket.getInetAddress().getHostAddress();
        return remoteAddr;
    }

    /**
     * Get remote host
     */
    public String getRemoteHost() {
        Request request = this.request;
        // InetAddress.getHostName may perform a reverse name lookup, so the result is cached after
        // the first call.
        if (remoteHost == null && request != null &&
                request.socket != null)
            remoteHost = request.socket.getInetAddress().getHostName();
        return remoteHost;
    }

    /**
     * Set attribute
     */
    public void setAttribute(String name, Object object) {
        // A null value removes the entry instead, because Hashtable does not accept null values.
        if (attributes == null)
            attributes = new Hashtable(5, 1);
        if (object == null) {
            removeAttribute(name);
            return;
        }
        attributes.put(name, object);
    }

    /**
     * Remove attribute
     */
    public void removeAttribute(String name) {
        // Loads the certificate attributes first; otherwise removing one before it was loaded
        // would let a later lazy load add it back.
        initCertificates();
        if (attributes != null)
            attributes.remove(name);
    }

    /**
     * Locale
     */
    public Locale getLocale() {
        // Computed once from the request and shared with getLocales; this returns the first entry
        // of that same vector.
        if (locales == null)
            locales = Utils.getLocales(request);
        return (Locale) locales.firstElement();
    }

    /**
     * Locales of the client.
     */
    public Enumeration getLocales() {
        if (locales == null)
            locales = Utils.getLocales(request);
        return locales.elements();
    }

    /**
     * Is request using ssl
     */
    public boolean isSecure() {
        // While the request is open the cached flag is refreshed from it; after release the last
        // value read is returned, which is false if it was never read.
        Request request = this.request;
        if (request == null)
            return isSecure;
        return isSecure = request.isSecure;
    }

    /**
     * Get requestDispatcher
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        Request request = this.request;
        if (request == null)
            return null;
        ServletContext servletCtx = request.getServletContext();
        // Absolute paths go straight to the servlet context.
        if (path.startsWith("/"))
            return servletCtx.getRequestDispatcher(path);
        String servletPath = getServletPath();
        // A relative path is resolved against the directory of the servlet path; for servlet path
        // "/app/servlet" and path "page.html" the dispatcher is built for "/app/page.html".
        int i = servletPath.lastIndexOf('/');
        if (i > -1)
            return servletCtx.getRequestDispatcher(servletPath.substring(0, i + 1) +
                    path);
        // A servlet path without any slash gives no base directory, so no dispatcher is returned.
        return null;
    }

    /**
     * Get Real path
     */
    @Deprecated
    public String getRealPath(String path) {
        // No file system mapping is done; the path comes back unchanged.
        return path;
    }

    /**
     * Get cookies to be sent with request
     */
    public Cookie[] getCookies() {
        Request request = this.request;
        // The Cookie header is parsed only once; the flag is set even when the header is missing
        // or fails to parse, so a null result is cached too.
        if (!cookiesInited && request != null) {
            String cookie = (String) request.headers.get("cookie");
            if (cookie != null) {
                try {
                    Vector cookiesV = CookieUtils.readCookies(cookie);
                    // An array is allocated only for at least one cookie, so callers get null
                    // rather than an empty array when there are none.
                    if (cookiesV.size() > 0) {
                        cookies = new Cookie[cookiesV.size()];
                        cookiesV.copyInto(cookies);
                    }
                } catch (Exception e) {
                    HttpActivator.log.error("[HTTP] Error while " +
                            "parsing cookie request header.", e);
                    cookies = null;
                }
            }
            cookiesInited = true;
        }
        return cookies;
    }

    /**
     * Get date
     */
    public long getDateHeader(String name) {
        Request request = this.request;
        // Date parsing is left to the header table; -1 after release.
        return request == null ? -1L
                : request.headers.getDateHeader(name);
    }

    /**
     * Get header
     */
    public String getHeader(String name) {
        Request request = this.request;
        return request == null ? null
                : request.headers.getHeader(name);
    }

    /**
     * One shared instance serves every caller because an empty enumeration has no position to
     * advance.
     */
    private static final Enumeration EMPTY_ENUMERATION = new Vector(0).elements();

    /**
     * Get header values
     */
    public Enumeration getHeaders(String name) {
        Request request = this.request;
        if (request == null)
            return EMPTY_ENUMERATION;
        String values = request.headers.getHeader(name);
        if (values != null) {
            // A single header value is split at commas; tokens are not trimmed, so "gzip, deflate"
            // yields "gzip" and " deflate", and empty pieces such as those in "a,,b" are skipped.
            Vector v = new Vector(5);
            StringTokenizer tok =
                    new StringTokenizer(values, ",");
            while (tok.hasMoreElements())
                v.addElement(tok.nextToken());
            return v.elements();
        }
        return EMPTY_ENUMERATION;
    }

    /**
     * Get header names
     */
    public Enumeration getHeaderNames() {
        Request request = this.request;
        if (request == null)
            return EMPTY_ENUMERATION;
        // The names are the keys of the request's header table, as stored there.
        return request.headers.keys();
    }

    /**
     * Get int header
     */
    public int getIntHeader(String name) {
        Request request = this.request;
        // Integer parsing is left to the header table; -1 after release.
        return request == null ? -1
                : request.headers.getIntHeader(name);
    }

    /**
     * Get method
     */
    public String getMethod() {
        try {
            Request request = this.request;
            // The request-line command bytes are decoded with the server's character encoding and
            // cached.
            if (method == null && request != null)
                method = request.command.getString(HttpConstants.charEncoding);
        } catch (UnsupportedEncodingException e) {
            // Never happened.
        }
        return method;
    }

    /**
     * Get path info
     */
    public String getPathInfo() {
        Request request = this.request;
        // Copied once from the request so it survives release.
        if (pathInfo == null && request != null)
            pathInfo = request.pathInfo;
        return pathInfo;
    }

    /**
     * Get path translated
     */
    public String getPathTranslated() {
        // No translation to a file system path is done; this is the path info itself.
        return getPathInfo();
    }

    /**
     * Get context path
     */
    public String getContextPath() {
        // Servlets here always run in the root context, so the context path is empty.
        return "";
    }

    /**
     * Get query string
     */
    public String getQueryString() {
        Request request = this.request;
        // Copied once from the request so it survives release.
        if (query == null && request != null)
            query = request.query;
        return query;
    }

    /**
     * Get remote user
     */
    public String getRemoteUser() {
        // Read from the attribute under the OSGi HttpContext REMOTE_USER key, which an HttpContext
        // sets during its security check.
        return attributes != null ? (String) attributes.get("org.osgi.service.http.authentication.remote.user") : null;
    }

    /**
     * Returns false.
     * Not implemented.
     */
    public boolean isUserInRole(String role) {
        return false;
    }

    /**
     * Returns null.
     * Not implemented.
     */
    public Principal getUserPrincipal() {
        return null;
    }

    /**
     * get requested session id
     */
    public String getRequestedSessionId() {
        Request request = this.request;
        if (request == null)
            return null;

        // Runs the session lookup without creating a session, so that an id taken from a cookie
        // has already been copied into requestedSessionId.
        if (!sessionInited)
            getSession(false);
        return request.requestedSessionId;
    }

    /**
     * get request uri
     */
    public String getRequestURI() {
        Request request = this.request;
        // The raw form is kept as the request holds it and cached.
        if (requestURIRaw == null && request != null)
            requestURIRaw = request.requestURIRaw;
        return requestURIRaw;
    }

    /**
     * get servlet path
     */
    public String getServletPath() {
        Request request = this.request;
        // A servlet path set by the dispatcher takes precedence; otherwise the alias is returned
        // unless it is an extension mapping containing "*.", for example "/servlet" gives
        // "/servlet" while "*.jsp" gives null.
        if (forwardedServletPath == null && request != null)
            return request.aliasProps != null &&
                    request.aliasProps.alias.indexOf("*.") <= -1 ?
                    request.aliasProps.alias : null;
        return forwardedServletPath;
    }

    /**
     * Get session
     *
     * @param create - create session of it does not exists.
     */
    public HttpSession getSession(boolean create) {
        Request request = this.request;
        if (request == null)
            return null;
        // A still valid session found earlier in this request is reused without another lookup.
        if (currentSession != null && currentSession.isValid())
            return currentSession;
        currentSession = null;
        // The cookie is examined only once per request; a session cookie takes precedence over an
        // id from the URL.
        if (!sessionInited) {
            Cookie requestedSessionCookie = findSessionCookie(getCookies());
            if (requestedSessionCookie == null) {
                // Without a session cookie, an id already on the request can only have come from
                // the URL.
                if (request.requestedSessionId != null)
                    isRequestedSessionIdFromURL = true;
            } else {
                currentSession = getSession(requestedSessionCookie);
                // The requested id is overwritten with the session's id or, if no session matched,
                // with the cookie's raw value, so later checks use the cookie id.
                request.requestedSessionId = currentSession != null
                        ? currentSession.getId()
                        : requestedSessionCookie.getValue();
                isRequestedSessionIdFromCookie = true;
            }
            sessionInited = true;
        }
        // if get session with URL
        if (currentSession == null && request.requestedSessionId != null) {
            currentSession =
                    (ApplicationSession) request.sman.sessions
                            .get(request.requestedSessionId);
        }
        if (currentSession != null) {
            // Locks the session so that the validity check and the access update happen together
            // with respect to other threads locking the same session.
            synchronized (currentSession) {
                if (currentSession.isValid()) {
                    currentSession.accessed(request.aliasProps == null
                            ? null : request.aliasProps.alias);
                    // The session's counter is advanced by one on each successful access through
                    // this method.
                    currentSession.counter++;
                    // The session cookie object is built once per session and then added to each
                    // response that touches the session.
                    if (currentSession.sessionCookie == null)
                        currentSession.sessionCookie
                                = new SessionCookie(HttpConstants.JSESSIONID_U,
                                getCookieValue(currentSession), currentSession.inactiveInterval);
                    response.addCookie(currentSession.sessionCookie);
                    return currentSession;
                } else
                    currentSession = null;
            }
        }
        if (create) {
            // The new session gets a fresh id and is registered in the manager's table under that
            // id, which is how later requests find it.
            currentSession = new ApplicationSession(
                    getSessionId(), request.sman.sessions);
            request.sman.sessions.put(currentSession.getId(), currentSession);
            // A cookie is set only when no id was requested or the id came from a cookie; for
            // URL-based tracking, such as an expired id in the URL, the new session gets no
            // cookie.
            if (request.requestedSessionId == null
                    || isRequestedSessionIdFromCookie) {
                Cookie sessionCookie = currentSession.sessionCookie =
                        new SessionCookie(HttpConstants.JSESSIONID_U, getCookieValue(currentSession),
                                currentSession.inactiveInterval);
                response.addCookie(sessionCookie);
            }
            return currentSession;
        }
        // Reached only when no valid session exists and create is false.
        return null;
    }

    /**
     * Search through cookies and find session cookie
     *
     * @param cookies
     * @return cookie
     */
    private static Cookie findSessionCookie(Cookie[] cookies) {
        // Tolerates a null array; when several cookies carry the session name, the first one wins.
        for (int i = 0; cookies != null && i < cookies.length; ++i) {
            if (cookies[i].getName().equals(HttpConstants.JSESSIONID_U)) {
                return cookies[i];
            }
        }
        return null;
    }

    /**
     * get session by id
     *
     * @param sessionCookie
     * @return session
     */
    private ApplicationSession getSession(Cookie sessionCookie) {
        // The cookie value is used directly as the session table key; null when no such session
        // exists.
        return (ApplicationSession)
                request.sman.sessions.get(sessionCookie.getValue());
    }

    /**
     * @return session id
     */
    static final String getSessionId() {
        // Builds "ID", the server-wide counter, "DB", a random id and "End"; with counter value 7
        // the id is "ID7DB" followed by the random part and "End".
        StringBuffer stringbuffer =
                new StringBuffer("ID");
        // Post-increment takes the current counter value and advances the shared counter for the
        // next session.
        stringbuffer.append(ServerManager.nextSessionId++);
        stringbuffer.append("DB");
        stringbuffer.append(idGen.nextId());
        stringbuffer.append("End");
        return stringbuffer.toString();
    }

    /**
     * @return session
     */
    private final String getCookieValue(
            ApplicationSession session) {
        // The cookie value is the session id itself, which is what getSession(Cookie) looks up
        // again.
        return session.getId();
    }

    /**
     * get session
     */
    public HttpSession getSession() {
        // Unlike the boolean form, this always ends with a session, creating one when needed.
        return getSession(true);
    }

    /**
     * Check is requested session id is valid.
     */
    public boolean isRequestedSessionIdValid() {
        Request request = this.request;
        if (request == null)
            return false;
        // The lookup runs first so that an id supplied by cookie is taken into account.
        if (!sessionInited)
            getSession(false);
        if (request.requestedSessionId == null)
            return false;
        // Valid only when the requested id still names a session in the table and that session has
        // not been invalidated.
        ApplicationSession session = (ApplicationSession) request.sman
                .sessions.get(request.requestedSessionId);
        if (session != null && session.isValid())
            return true;
        return false;
    }

    /**
     * Check if the requested session id is from cookie.
     */
    public boolean isRequestedSessionIdFromCookie() {
        // The session lookup sets this flag, so it is forced first.
        if (!sessionInited)
            getSession(false);
        return isRequestedSessionIdFromCookie;
    }

    /**
     * Check if the requested session id is from url.
     */
    public boolean isRequestedSessionIdFromURL() {
        // The session lookup sets this flag, so it is forced first.
        if (!sessionInited)
            getSession(false);
        return isRequestedSessionIdFromURL;
    }

    /**
     * Check if the requested session id is from url.
     */
    @Deprecated
    public boolean isRequestedSessionIdFromUrl() {
        return isRequestedSessionIdFromURL();
    }

    /**
     * Get auth type
     */
    public String getAuthType() {
        return attributes != null ? (String) attributes.get("org.osgi.service.http.authentication.type") : null;
    }

    /**
     * Get request url.
     */
    public final StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer(100);
        String scheme = getScheme();
        int port = getServerPort();
        String urlPath = getRequestURI();

        url.append(scheme);
        url.append("://");
        url.append(getServerName());

        // The port is left out when it is the default for the scheme, 80 for http or 443 for
        // https.
        if ((scheme.equals("http") && port != 80)
                || (scheme.equals("https") && port != 443)) {
            url.append(':');
            url.append(port);
        }

        url.append(urlPath);
        return url;
    }

    /**
     * Servlet 2.4 method.
     */
    public String getLocalAddr() {
        // Uses the socket field kept by getInstance, so these answers remain available after
        // release.
        return socket != null ? socket.getLocalAddress().getHostAddress() : null;
    }

    /**
     * Servlet 2.4 method.
     */
    public String getLocalName() {
        return socket != null ? socket.getLocalAddress().getHostName() : null;
    }

    /**
     * Servlet 2.4 method.
     */
    public int getLocalPort() {
        return socket != null ? socket.getLocalPort() : -1;
    }

    /**
     * Servlet 2.4 method.
     */
    public Map getParameterMap() {
        // A new Hashtable is returned, so changes made by the caller do not reach this request,
        // though the value arrays themselves are shared.
        Utils.initParameters(this);
        return parameters != null ? new Hashtable(parameters)
                : new Hashtable(1);
    }

    /**
     * Servlet 2.4 method.
     */
    public int getRemotePort() {
        return socket != null ? socket.getPort() : -1;
    }

    /**
     * Servlet 2.4 method. Fails with UnsupportedEncodingException if the
     * encoding is not supported.
     */
    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
        // Validates the name by decoding one byte with it; an unknown name makes the String
        // constructor throw UnsupportedEncodingException before any field changes.
        byte[] buffer = new byte[]{'a'};
        new String(buffer, env);
        // Marks the charset as initialized so that getCharacterEncoding never replaces it with the
        // Content-Type charset.
        charsetInited = true;
        charset = env;
    }

    /**
     * sets the given map as parameters for this request.
     * only the include and forward dispatcher methods call this method
     */
    protected void setParameters(Map map) {
        // Wraps the map in an ImmutableHashTable; a null map leaves the request with no
        // parameters.
        parameters = map != null ?
                new ImmutableHashTable(map) : null;
    }

    /**
     * returns the parameters hashtable of this request wrapper
     * used only in the internal forward method of the dispacher
     */
    protected Hashtable getParameters() {
        // Returns the live table, not a copy, unlike getParameterMap.
        return parameters;
    }

    /**
     * Checks if the request is expecting the send of a 100 continue
     * Status Code.
     *
     * @return <tt>true</tt> if the request is expecting a 100 continue
     */
    private boolean expectsContinue() {
        // Matches "100-continue" case-insensitively after trimming; a missing header gives false
        // because equalsIgnoreCase returns false for null.
        String expects = getHeader(EXPECT_HEADER);
        if(expects != null) {
            expects = expects.trim();
        }
        boolean result = EXPECT_CONTINUE.equalsIgnoreCase(expects);
        return result;
    }

    /**
     * Creates a string representation of this object.
     *
     * @return The string representation of this object.
     */
    @Override
    public String toString() {
        Request request = this.request;
        // After release the text shows "closed" instead of the URI.
        return "HttpRequest:  " + (request == null ? "closed"
                : request.requestURI);
    }

    // Servlet 3.x methods. The server has asynchronous processing only from
    // startAsync(request, response), with no listeners or dispatch; no multipart parts,
    // programmatic login or servlet API upgrade (upgrades go through ProtocolHandler services).

    public ServletContext getServletContext() {
        Request request = this.request;
        // Null after release, because the context is reached through the request.
        return request == null ? null : request.getServletContext();
    }

    public javax.servlet.AsyncContext startAsync() {
        // Only the two-argument form is supported.
        throw new IllegalStateException("Asynchronous processing is not supported");
    }

    /**
     * Set by startAsync, counted down by its context's complete(): the connection's thread waits
     * for it in awaitAsync before it finishes the response.
     */
    private volatile java.util.concurrent.CountDownLatch asyncDone;

    /**
     * Kept so that getAsyncContext can return the context created by the last startAsync call.
     */
    private javax.servlet.AsyncContext asyncContext;

    public javax.servlet.AsyncContext startAsync(final javax.servlet.ServletRequest servletRequest,
            final javax.servlet.ServletResponse servletResponse) {
        // A fresh latch with count 1 is made on every call, so a second startAsync replaces the
        // one awaitAsync will wait on.
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        asyncContext = new javax.servlet.AsyncContext() {
            private long timeout;
            public javax.servlet.ServletRequest getRequest() { return servletRequest; }
            public javax.servlet.ServletResponse getResponse() { return servletResponse; }
            public boolean hasOriginalRequestAndResponse() { return false; }
            public void dispatch() { throw new UnsupportedOperationException(); }
            public void dispatch(String path) { throw new UnsupportedOperationException(); }
            public void dispatch(ServletContext context, String path) { throw new UnsupportedOperationException(); }
            // Counts the latch down to zero and releases awaitAsync; further calls have no effect
            // because the latch stays at zero.
            public void complete() { done.countDown(); }
            // Runs the task on a new thread named after the request URI as it is when start is
            // called.
            public void start(Runnable run) { new Thread(run, "Async: " + getRequestURI()).start(); }
            public void addListener(javax.servlet.AsyncListener listener) { throw new UnsupportedOperationException(); }
            public void addListener(javax.servlet.AsyncListener listener, javax.servlet.ServletRequest req,
                    javax.servlet.ServletResponse res) { throw new UnsupportedOperationException(); }
            public <T extends javax.servlet.AsyncListener> T createListener(Class<T> type) { throw new UnsupportedOperationException(); }
            // The timeout is only stored and returned by getTimeout; nothing in this class acts on
            // it.
            public void setTimeout(long millis) { timeout = millis; }
            public long getTimeout() { return timeout; }
        };
        // The latch is published through the volatile field only after the context is built, and
        // the response is flagged as asynchronous.
        asyncDone = done;
        response.async = true;
        return asyncContext;
    }

    /** Waits, if the servlet started asynchronous processing, until it completes. */
    void awaitAsync() throws java.io.InterruptedIOException {
        // Reads the volatile field once; if async was never started it returns at once, otherwise
        // it blocks until complete is called, with no time limit.
        java.util.concurrent.CountDownLatch done = asyncDone;
        try {
            if (done != null) {
                done.await();
            }
        } catch (InterruptedException e) {
            // An interrupt is reported as an I/O interruption so callers only need to handle
            // IOException.
            throw new java.io.InterruptedIOException();
        }
    }

    public boolean isAsyncStarted() {
        java.util.concurrent.CountDownLatch done = asyncDone;
        // True from startAsync until complete is called.
        return done != null && done.getCount() > 0;
    }

    public boolean isAsyncSupported() {
        return true;
    }

    public javax.servlet.AsyncContext getAsyncContext() {
        // Throws before startAsync; after complete the old context is still returned.
        if (asyncContext == null) {
            throw new IllegalStateException("Asynchronous processing is not started");
        }
        return asyncContext;
    }

    public javax.servlet.DispatcherType getDispatcherType() {
        // Always reported as REQUEST, whatever forwardedServletPath holds.
        return javax.servlet.DispatcherType.REQUEST;
    }

    public long getContentLengthLong() {
        // Widened from the int length, so -1 for unknown stays -1.
        return getContentLength();
    }

    public boolean authenticate(javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException {
        // Authentication is never performed through the request, so each of these three calls
        // fails.
        throw new javax.servlet.ServletException("Authentication is left to the HttpContext");
    }

    public void login(String username, String password) throws javax.servlet.ServletException {
        throw new javax.servlet.ServletException("Authentication is left to the HttpContext");
    }

    public void logout() throws javax.servlet.ServletException {
        throw new javax.servlet.ServletException("Authentication is left to the HttpContext");
    }

    public java.util.Collection getParts() throws javax.servlet.ServletException {
        // Both multipart accessors fail the same way.
        throw new javax.servlet.ServletException("Multipart requests are not supported");
    }

    public javax.servlet.http.Part getPart(String name) throws javax.servlet.ServletException {
        throw new javax.servlet.ServletException("Multipart requests are not supported");
    }

    public String changeSessionId() {
        // A session keeps its id for its lifetime.
        throw new IllegalStateException("Session ids cannot be changed");
    }

    public javax.servlet.http.HttpUpgradeHandler upgrade(Class handlerClass) throws javax.servlet.ServletException {
        // Throws whatever handler class is given.
        throw new javax.servlet.ServletException("Upgrades go through ProtocolHandler services");
    }
}
