/*
 * Runs one HTTP exchange with a TR-069 ACS per request/response pair. openOutputStream creates a
 * connection to the ACS URL and applies the customizer, timeouts, stored cookies, authentication
 * and headers. It then connects and returns the request body stream. openInputStream reads the
 * response headers, collecting Set-Cookie values for the next request, and lets the authenticator
 * inspect them. It then checks the status code and returns the body, or null when the body is
 * empty. Both public open methods go through PrivilegedRunner with this object as dispatcher,
 * which routes by type code to the private workers. The connection field is guarded by this
 * object's monitor. close clears it, and each worker checks it again before publishing a stream.
 * Cookies and the 401 counter persist across exchanges until close.
 */
package com.zalnoren.mbs.impl.services.rmt.tr069.transport;

import com.zalnoren.mbs.impl.services.onvif.Log;
import com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.client.HttpAuthenticatorImpl;
import com.zalnoren.tr069.common.auth.HttpAuthenticator;
import com.zalnoren.tr069.transport.HttpErrorException;
import com.zalnoren.tr069.transport.Transport;
import com.zalnoren.tr069.transport.TransportCustomizer;
import com.zalnoren.tr069.transport.UnauthorizedException;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * HTTP implementation of {@link Transport}.
 * <p>
 * NOTE: this class implements {@link PrivilegedDispatcher}. It dispatches
 * the privileged calls to the inner methods that open the input and output
 * streams.
 * </p>
 */
public class HttpTransport implements Transport, PrivilegedDispatcher {

    static {
        // Holds three results: slot 0 is the custom connection constructor, slot 1 is the 401
        // limit and slot 2 marks whether getHeaderFields exists.
        Object[] ret = null;
        try {
            ret = (Object[]) PrivilegedRunner
                    .doPrivileged(null, new PrivilegedDispatcher() {
                        public Object dispatchPrivileged(int type, Object arg1,
                                Object arg2, Object arg3, Object arg4)
                                throws Exception {
                            final Object[] ret = new Object[3];

                            // The class name is read through the bundle context stored by
                            // HttpTransportFactory.start.
                            String httpURLConnClass = PropertyUtils
                                    .getProperty(
                                            HttpTransportFactory.bc,
                                            "rmt.tr069.httpURLConnClass",
                                            null);
                            // The limit comes from a system property with default 3.
                            ret[1] = Integer.getInteger(
                                    "tr069.max.allowed.unauthorized.httpreqs",
                                    3);
                            // A null, empty or whitespace-only name leaves slot 0 null, so
                            // url.openConnection() is used.
                            if (httpURLConnClass != null) {
                                httpURLConnClass = httpURLConnClass.trim();
                                if (httpURLConnClass.length() != 0) {
                                    try {
                                        // The class must have a public constructor taking a URL.
                                        // If loading fails, an error is logged and the default
                                        // connection is used.
                                        ret[0] = Class
                                                .forName(httpURLConnClass)
                                                .getConstructor(
                                                        URL.class);
                                    } catch (Exception e) {
                                        Log.error(
                                                "Cannot load custom HTTP connection class!",
                                                e);
                                    }

                                }
                            }

                            try {
                                // Only the presence of the method is tested; the returned Method
                                // is discarded.
                                URLConnection.class
                                        .getDeclaredMethod(
                                                "getHeaderFields");
                                ret[2] = Boolean.TRUE;
                            } catch (Exception se) {
                                if (HttpTransportFactory.logDebug) {
                                    Log.debug(
                                            "URLConnection.getHeaderFields() method is NOT supported!",
                                            se);
                                }
                            }

                            return ret;
                        }
                    },
                            HttpTransport.OPEN_INPUT, null);
        } catch (Exception e) {
            Log.error("Problem loading class constants!", e);
        }

        // The three constants are final and assigned exactly once here from the privileged
        // results.
        HTTP_URL_CONN_CTOR = (Constructor) ret[0];
        MAX_UNAUTHORIZED_HTTP_REQUESTS = ((Integer) ret[1]).intValue();
        // False when slot 2 stayed null because the lookup threw.
        IS_GET_HEADER_FIELD_METHOD_SUPPORTED = ret[2] != null;
    }

    public static final String HTTP_ACCEPT_KEY = "Accept";

    public static final String HTTP_ACCEPT_CHARSET_KEY = "Accept-Charset";

    public static final String HTTP_CONTENT_TYPE_KEY = "Content-Type";

    public static final String HTTP_CONTENT_LENGTH_KEY = "Content-Length";

    public static final String HTTP_USER_AGENT_KEY = "User-Agent";

    public static final String HTTP_SET_COOKIE_KEY = "Set-Cookie";

    public static final String HTTP_COOKIE_KEY = "Cookie";

    /**
     * A key in the attribute map rather than an HTTP header; it selects the request method, which
     * HttpTransportFactory sets to POST.
     */
    public static final String HTTP_REQUEST_METHOD = "RequestMethod";

    /**
     * Joins stored cookies into a single Cookie header, for example "a=1; b=2".
     */
    private static final String SET_COOKIE_SEPARATOR = "; ";

    private static final String AGENT_NAME = "Bosch.IO TR069 Agent";

    private static final String AUTHENTICATION_PROP = "mbs.rmt.adapter.wwwAuth";

    /**
     * Dispatch codes used by dispatchPrivileged to select the worker.
     */
    private static final int OPEN_INPUT = 0;

    private static final int OPEN_OUTPUT = 1;

    /**
     * Number of HTTP 401 responses tolerated in a row before HttpErrorException replaces
     * UnauthorizedException.
     */
    private static final int MAX_UNAUTHORIZED_HTTP_REQUESTS;

    private static final Constructor HTTP_URL_CONN_CTOR;

    private static final boolean IS_GET_HEADER_FIELD_METHOD_SUPPORTED;

    /**
     * The current exchange's connection. It is read and written only under this object's lock, and
     * null means closed.
     */
    private HttpURLConnection connection;

    private InputStream inputStreamRef;

    private OutputStream outputStreamRef;

    /**
     * The last response's Content-Length, or 1 when the length was unknown but at least one byte
     * was present.
     */
    private int length;

    private String acsURL;

    private String accept;

    private String userName;

    private String password;

    /**
     * Cookies from the Cookie attribute and from Set-Cookie response headers. All are sent on each
     * later request until close.
     */
    private final List cookieList = new Vector(5);

    private String contentType;

    private String requestMethod;

    /**
     * The first non-null map given to setAttributes is kept by reference, and later maps are
     * merged into it, so the caller's map is changed.
     */
    private Map additionalAttrs;

    /**
     * The authentication mode the current httpAuthenticator was built with.
     */
    private int mode;

    private HttpAuthenticator httpAuthenticator;

    /**
     * Count of 401 responses since the last success or close.
     */
    private int unauthorizedTrials;

    /**
     * The ACS URL, Accept and Content-Type must be present after the attributes are applied;
     * HttpTransportFactory.createTransport supplies the last two.
     */
    public HttpTransport(Map props) throws IOException {
        setAttributes(props);
        if (acsURL == null)
            throw new IOException("ACS URL cannot be null!!!");
        if (accept == null || contentType == null) {
            throw new IOException(
                    "Accept and Content-type cannot be null!!!");
        }
    }

    /**
     * Calling close twice is harmless: the second call finds a null connection and returns.
     * Clearing the field first, under the lock, makes an open worker that is still running fail
     * its identity check. length and the authenticator are not reset.
     */
    public synchronized void close() throws IOException {
        final HttpURLConnection lConnection = connection;
        if (lConnection == null)
            return;
        connection = null;

        lConnection.disconnect();

        if (inputStreamRef != null) {
            inputStreamRef.close();
        }
        if (outputStreamRef != null) {
            outputStreamRef.close();
        }

        cookieList.clear();
        unauthorizedTrials = 0;
    }

    /**
     * Returns -1 when the server gave no Content-Length and the body was empty. It returns 1 when
     * there was no length but data was present.
     */
    public int readMessageSize() {
        return length;
    }

    public boolean isSecure() {
        return false;
    }

    /**
     * A null map is ignored. Null values never overwrite earlier ones, so calls only add or
     * replace settings.
     */
    public void setAttributes(Map props) {
        if (props == null)
            return;

        final String accept = (String) props
                .get(HTTP_ACCEPT_KEY);
        if (accept != null)
            this.accept = accept;

        final String contentType = (String) props
                .get(HTTP_CONTENT_TYPE_KEY);
        if (contentType != null)
            this.contentType = contentType;

        final String acsURL = (String) props
                .get("AcsURL");
        if (acsURL != null)
            this.acsURL = acsURL;

        final String reqMethod = (String) props
                .get(HTTP_REQUEST_METHOD);
        if (reqMethod != null)
            requestMethod = reqMethod;

        final String userName = (String) props
                .get("UserName");
        if (userName != null)
            this.userName = userName;

        final String password = (String) props
                .get("Password");
        if (password != null)
            this.password = password;

        final String cookie = (String) props
                .get(HTTP_COOKIE_KEY);
        if (cookie != null) {
            if (HttpTransportFactory.logDebug) {
                Log.debug("setAttributes()...Setting Cookie: [" + cookie + ']');
            }
            // The cookie is appended, not replaced, so passing the same cookie again sends it
            // twice.
            cookieList.add(cookie);
        }

        if (additionalAttrs == null) {
            additionalAttrs = props;
        } else {
            additionalAttrs.putAll(props);
        }
    }

    public Map getReceivedAttributes() {
        return additionalAttrs;
    }

    /**
     * Reads the merged attributes, which HttpTransportFactory fills with UTF-8 by default.
     */
    public String getCharSet() {
        return (String) additionalAttrs
                .get(HTTP_ACCEPT_CHARSET_KEY);
    }

    /**
     * Requires a prior openOutputStream on this transport, which creates the connection and the
     * authenticator.
     */
    public InputStream openInputStream() throws Exception {
        return (InputStream) PrivilegedRunner.doPrivileged(null, this,
                OPEN_INPUT, null);
    }

    /**
     * For OPEN_OUTPUT, arg1 must be a Boolean. Unknown codes return null.
     */
    public Object dispatchPrivileged(int type, Object arg1, Object arg2,
            Object arg3, Object arg4) throws Exception {
        switch (type) {
        case OPEN_INPUT:
            return openInputStream0();
        case OPEN_OUTPUT:
            return openOutputStream0(((Boolean) arg1).booleanValue());
        default:
            return null;
        }
    }

    private InputStream openInputStream0() throws Exception {
        final HttpURLConnection con;
        // The connection is taken under the lock, but the network reads below run outside it, so
        // close is not blocked during I/O.
        synchronized (this) {
            con = connection;
            if (con == null) {
                throw new IOException("Transport is closed!");
            }
        }
        try {
            // This is set early so it holds the header value even if a later step throws.
            length = con.getContentLength();
            String headerKey = null;
            int n = 1;
            // read header fields by index
            for (n = 1; (headerKey = con.getHeaderFieldKey(n)) != null; ++n) {
                final String fieldValue = con.getHeaderField(n);
                handleFields(headerKey, fieldValue);
            }

            // fall back to getHeaderFields() if no header could be read by
            // index and that method is available
            final Map headerFields = getNotReadHeaders(n);

            try {
                if (headerFields != null) {
                    // The authenticator gets the header map when getNotReadHeaders built one;
                    // otherwise it reads the headers from the connection itself.
                    httpAuthenticator.checkWWWAuthentiate(con, headerFields);
                } else {
                    httpAuthenticator.checkWWWAuthentiate(con);
                }
            } catch (final Exception ex) {
                if (HttpTransportFactory.logDebug) {
                    Log.debug(
                            "Exception while checking authentication request, rethrowing.",
                            ex);
                }
                throw ex;
            }

            // This runs after the authentication check, so a 401 challenge has already been
            // recorded before UnauthorizedException is thrown.
            checkResponseCode(con);

            // success!
            unauthorizedTrials = 0;
            InputStream inputStream = con.getInputStream();

            // Content-Length is read again because -1 and 0 are treated specially below.
            final int contentLen = con.getContentLength();

            // unknown content length: check whether there is any data
            if (contentLen == -1) {
                // A length of -1 says nothing about whether a body exists. One byte is read and
                // pushed back. For example, a chunked body starting with '<' yields '<', it is
                // unread, and length becomes 1. An immediate end of stream closes the stream and
                // returns null.
                final PushbackInputStream pis = new PushbackInputStream(
                        inputStream);
                final int i = pis.read();
                // unread if needed!
                if (i != -1) {
                    pis.unread(i);
                    length = 1;
                    inputStream = pis;
                } else {
                    try {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            inputStream = null;
                        } catch (final Exception ex) {
                            Log.error(
                                    "An error while closing the input stream!",
                                    ex);
                            inputStream = null;
                        }
                    } finally {
                        inputStream = null;
                    }
                }
            } else if (contentLen == 0) {
                // With a declared length of zero, callers get null instead of an empty stream.
                inputStream = null;
            }

            synchronized (this) {
                // If close ran, or another open replaced the connection, while reading, the stream
                // is not published.
                if (connection != con) {
                    throw new IOException("Connection is closed!");
                }

                this.inputStreamRef = inputStream;
                return inputStream;
            }
        } catch (final Exception re) {
            // UnauthorizedException is part of the normal challenge cycle, so only other failures
            // are logged.
            if (!(re instanceof UnauthorizedException)) {
                if (HttpTransportFactory.logDebug) {
                    Log.debug("Error (" + re.toString() + ')', re);
                }
            }
            throw re;
        }
    }

    /**
     * Only 200 and 204 pass. For example, with a limit of 3, the 1st, 2nd and 3rd 401 each throw
     * UnauthorizedException, and the last two of those are also logged. The 4th raises the count
     * to 4 and throws HttpErrorException. The count resets only on success or close, so further
     * 401s keep failing the same way.
     */
    private void checkResponseCode(final HttpURLConnection con)
            throws HttpErrorException, IOException, UnauthorizedException {
        final int responseCode = con.getResponseCode();
        switch (responseCode) {
        case HttpURLConnection.HTTP_OK:
        case HttpURLConnection.HTTP_NO_CONTENT:
            if (HttpTransportFactory.logDebug) {
                Log.debug("HTTP Response code from server: " + responseCode);
            }
            // nothing to do!
            break;
        case HttpURLConnection.HTTP_UNAUTHORIZED:
            if (unauthorizedTrials > 0) {
                // Simplify message when this is the first UnauthorizedException
                // thrown
                Log.warn("Not authorized! Received HTTP response code from: "
                        + con.getURL() + " [" + responseCode + ']');
            }
            if (++unauthorizedTrials > MAX_UNAUTHORIZED_HTTP_REQUESTS) {
                throw new HttpErrorException(
                        "Not authorized! Max allowed unauthorized requests exceeded ["
                                + unauthorizedTrials
                                + '/'
                                + MAX_UNAUTHORIZED_HTTP_REQUESTS
                                + "]! Error state detected!!!");
            }
            throw new UnauthorizedException("Authorization needed!");
        default:
            throw new HttpErrorException("Not expected response code ["
                    + responseCode + "] returned from: " + con.getURL());
        }

    }

    /**
     * The flag is boxed into arg1 for dispatchPrivileged.
     */
    public OutputStream openOutputStream(boolean isOutgoingMessageEmpty)
            throws Exception {
        return (OutputStream) PrivilegedRunner.doPrivileged(null,
                this,
                OPEN_OUTPUT, Boolean.valueOf(isOutgoingMessageEmpty));
    }

    /**
     * Opens the connection to the ACS, sets the request headers and
     * authentication and returns the output stream of the connection.
     */
    private OutputStream openOutputStream0(boolean outgoingMessageIsNull)
            throws Exception {
        // A malformed ACS URL fails here with MalformedURLException, before any connection is
        // created.
        final URL url = new URL(acsURL);

        // 3 = basic & digest, 2 = digest
        final int urlMode = ("https".equals(url.getProtocol())) ? 3 : 2;
        // The system property overrides the scheme default. For example, http gives 2 (digest) and
        // https gives 3 (basic and digest), while setting the property to 1 forces basic.
        final int mode = Integer.getInteger(AUTHENTICATION_PROP, urlMode).intValue();

        // The authenticator is rebuilt only when the mode changes. Otherwise it is reused, so
        // results of earlier checkWWWAuthentiate calls can affect getRequestedAuthentication
        // below.
        if (httpAuthenticator == null || this.mode != mode) {
            this.mode = mode;
            httpAuthenticator = new HttpAuthenticatorImpl(mode);
            if (HttpTransportFactory.logDebug) {
                Log.debug("Set allowed authentication mode to: "
                        + getAuthDescription(mode));
            }
            httpAuthenticator.setPreferedQOP("auth");
        }

        if (HttpTransportFactory.logDebug) {
            Log.debug("Opening connection to URL: " + acsURL);
        }

        // use the custom connection class if one is configured
        final HttpURLConnection con;
        // The custom constructor from the static initializer takes priority over
        // URL.openConnection.
        if (HTTP_URL_CONN_CTOR == null) {
            con = (HttpURLConnection) url.openConnection();
        } else {
            con = (HttpURLConnection) HTTP_URL_CONN_CTOR.newInstance(new Object[] { url });
        }

        // The connection is published before any I/O so that close can disconnect it and the final
        // identity check works.
        synchronized (this) {
            connection = con;
        }

        final TransportCustomizer customizer = HttpTransportFactory
                .getCustomizer();
        if (customizer != null) {
            // The customizer sees the connection and the full attribute map before timeouts and
            // headers are set. When supported, the timeouts applied next replace any the
            // customizer set.
            customizer.processConnection(con, additionalAttrs);
        }

        // the socket time outs are configured in ConnectionTimeoutHandler class
        ConnectionTimeoutHandler.setConnectionTimeouts(con);

        con.setDoOutput(true);
        // Always POST when the transport was built by HttpTransportFactory.
        con.setRequestMethod(requestMethod);

        // handle cookie support!
        if (!cookieList.isEmpty()) {
            final int cookieSize = cookieList.size();

            // there is at least one cookie!

            final StringBuffer composedCookie = new StringBuffer(80);

            // The separator goes before every cookie except the first, so three cookies give "a=1;
            // b=2; c=3".
            for (int i = 0; i < cookieSize; ++i) {
                if (i > 0) {
                    composedCookie.append(SET_COOKIE_SEPARATOR);
                }
                composedCookie.append(cookieList.get(i));
            }

            if (composedCookie.length() > 0) {
                final String cookieStr = composedCookie.toString();
                if (HttpTransportFactory.logDebug) {
                    Log.debug("Set cookie value: " + cookieStr);
                }

                setRequestProperty(con, HTTP_COOKIE_KEY, cookieStr);
            }
        }

        if (HttpTransportFactory.logDebug) {
            Log.debug("Requested authetication: "
                    + getAuthDescription(httpAuthenticator
                            .getRequestedAuthentication()));
        }
        // A nonzero code means the authenticator asks for credentials; 0 sends the request without
        // them.
        if (httpAuthenticator.getRequestedAuthentication() != 0) {
            if (HttpTransportFactory.logDebug) {
                Log.debug("Set authentication info: " + userName + ":****");
            }

            httpAuthenticator
                    .authenticate(con, userName, password, null);
        }
        setRequestProperty(con, HTTP_ACCEPT_KEY, accept);
        // The charset comes from the merged attributes, not from a field.
        setRequestProperty(con, HTTP_ACCEPT_CHARSET_KEY,
                (String) additionalAttrs.get(HTTP_ACCEPT_CHARSET_KEY));

        setRequestProperty(con, HTTP_USER_AGENT_KEY, AGENT_NAME);

        // An empty message is sent with Content-Length 0 and no Content-Type.
        if (!outgoingMessageIsNull) {
            setRequestProperty(con, HTTP_CONTENT_TYPE_KEY,
                    contentType);
        } else {
            setRequestProperty(con, HTTP_CONTENT_LENGTH_KEY, "0");
        }

        // connect & send!
        con.connect();

        // If close ran while connecting, the caller gets an IOException instead of a stream. The
        // returned stream is kept so close can close it; the response is read later through
        // openInputStream.
        synchronized (this) {
            if (connection != con) {
                throw new IOException("Connection is closed!");
            }
            return this.outputStreamRef = con.getOutputStream();
        }

    }

    /**
     * A map is built only when the index loop read nothing (n stayed 1) and getHeaderFields
     * exists. Otherwise it returns null, and the authenticator reads the connection itself. Null
     * keys, such as the status line, and null value lists are skipped.
     */
    private Map getNotReadHeaders(int alreadyReadKeySize) {
        // NOTE: if this is 1 then no header could be read by index
        Map headerFields = null;
        if (alreadyReadKeySize == 1
                && IS_GET_HEADER_FIELD_METHOD_SUPPORTED) {
            headerFields = connection
                    .getHeaderFields();
            final Iterator keyIterator = headerFields.keySet()
                    .iterator();
            while (keyIterator.hasNext()) {
                final String headerKey = (String) keyIterator
                        .next();
                if (headerKey == null) {
                    continue;
                }
                final Object fieldObj = headerFields.get(headerKey);
                if (fieldObj == null) {
                    continue;
                }

                final List valueList = (List) fieldObj;
                // Only the last value of each header is used, so of several Set-Cookie lines only
                // the last is kept on this path.
                final String fieldValue = (String) valueList
                        .get(valueList.size() - 1);

                handleFields(headerKey, fieldValue);
            }

        }
        return headerFields;
    }

    /**
     * Only Set-Cookie is acted on, matched without regard to case. Other headers are only logged.
     */
    private void handleFields(final String headerKey, final String fieldValue) {
        // grab cookie if it is a cookie!
        if (HttpTransport.HTTP_SET_COOKIE_KEY
                .equalsIgnoreCase(headerKey)) {
            final int sep = fieldValue.indexOf(';');
            // Attributes after the first ';' are dropped. For example, "SID=abc; Path=/" stores
            // "SID=abc", and a value without ';' is stored whole.
            final String cookie = 0 <= sep ? fieldValue.substring(0, sep)
                    : fieldValue;

            if (HttpTransportFactory.logDebug) {
                Log.debug("openInputStream() HTTP Cookie field: [" + headerKey
                        + "] value [" + fieldValue + ']');
            }
            cookieList.add(cookie);
        } else {
            if (HttpTransportFactory.logDebug) {
                Log.debug("openInputStream() HTTP Header field: [" + headerKey
                        + "] value: [" + fieldValue + ']');
            }
        }
    }

    private static void setRequestProperty(HttpURLConnection con, String key,
            String value) {
        con.setRequestProperty(key, value);

        if (HttpTransportFactory.logDebug) {
            Log.debug("Set property: " + key + '=' + value);
        }
    }

    /**
     * Codes 0 to 3 get labels. Any other code logs a warning and is labelled UNKNOWN.
     */
    private static String getAuthDescription(int authCode) {
        switch (authCode) {
        case 0:
            return "(" + authCode + ") ANONYMOUS";
        case 1:
            return "(" + authCode + ") BASIC";
        case 2:
            return "(" + authCode + ") DIGEST";
        case 3:
            return "(" + authCode + ") BASIC & DIGEST";
        default:
            Log.warn("Indentified UNKNOWN authentication type! Please check the authentication property!");
            return "(" + authCode + ") UNKNOWN !!!";
        }
    }
}
