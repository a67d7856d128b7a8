package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.common.PropertyUtils;

/**
 * Contains internal constants used by Http service.
 */
public class HttpConstants {
    public static final String SERVER_INFO  = "Example Http Server/9.0";

    /**
     * Available char converters.
     */
    public final static String CHAR_ENCODING_ISO8859_1 =  "ISO8859_1";
    public final static String CHAR_ENCODING_UTF8 =  "UTF8";

    /**
     * Plain HTTP listening port; the defaults in this block apply until the service overwrites
     * them from configuration.
     */
    static int port = 80;
    static int secondaryPort = 8080;
    static int securePort = 443;
    static int maxUsers = 50;
    /**
     * The addresses the default servers listen on, from mbs.http.address; null for all interfaces.
     */
    static String[] address = null;

    /**
     * Timeouts are numbers in units this class does not fix; zero for the response timeout means
     * HttpOutputStream arms no timer at all.
     */
    static int requestTimeout = 15;
    static int responseTimeout = 0;

    /**
     * Stop timeout, a long, unlike the int timeouts above.
     */
    static long stopTimeout = 3000;

    static boolean persistentConnection = true;
    /**
     * Alias of the built-in root resource; aliases must start with '/' and must not end with '/'.
     */
    static String rootDirAlias = "/root";
    /**
     * Relative resource path, resolved against the working directory.
     */
    static String rootDirResource = "../../../www";
    static boolean disableDirlList = false;
    static boolean rootDirNoCache = false;

    /**
     * Char encoding.
     */
    static String charEncoding;

    /**
     * Buffer size for writing response.
     * Aim is that a buffer that is written to the channel to be sent to the client
     * should have 1 KByte, if possibly.
     */
    public static int RESP_BUFFER_SIZE = 1024;

    /**
     * Buffer size for reading request. Its equal to RESP_BUFFER_SIZE, but could be
     * modified differently where is clear its use.
     */
    public static int REQ_BUFFER_SIZE = 1024;

    /**
     * Accept encoding header.
     */
    public static final String ACCEPT_ENC = "accept-encoding";

    /**
     * Content encoding header.
     */
    public static final String CONTENT_ENC = "content-encoding";

    /**
     * Content length header.
     */
    public static final String CONTENT_LENGTH = "content-length";

    /**
     * Content type header.
     */
    public static final String CONTENT_TYPE = "content-type";

    /**
     * Connection header and its constants.
     */
    public static final String CONNECTION = "connection";
    public static final String CLOSE = "close";

    /**
     * Interpreted in persistent connection mode.
     */
    public static final String KEEP_ALIVE = "keep-alive";
    public static final String COOKIE = "cookie";
    public static final String DATE = "date";
    public static final String CHARSET = "charset";
    public static final String URL_ENCODED = "application/x-www-form-urlencoded";
    public static final String LOCATION = "location";
    public static final String SERVER = "server";
    public static final String TRANSFER_ENC = "transfer-encoding";
    public static final String CHUNKED = "chunked";
    public static final String HOST = "host";
    public static final String GZIP = "gzip";
    public static final String IF_MODIFIED_SINCE = "if-modified-since";

    /**
     * Property keys are namespaced strings, not HTTP header names.
     */
    public static final String REQ_PARAM_ENC = "com.zalnoren.request.parameter.charset";
    public static final String SESSION_DONT_MARK_ALIAS = "com.zalnoren.session.dontmark.alias";

    /**
     * mime map
     */
    public static MimeMap map = null;

    /**
     * Methods.
     */
    public static final String GETS = "GET";
    public static final String POSTS = "POST";
    /**
     * Built with the platform default charset; for these ASCII method names the bytes are the same
     * in any ASCII-compatible charset.
     */
    static final byte[] GET = GETS.getBytes();
    static final byte[] POST = POSTS.getBytes();
    static final byte[] HEAD = {'H','E','A','D'};

    /**
     * HTTP 1.1 and HTTP 1.0 versions
     */
    static final byte[] HTTP1_1 = {'H', 'T', 'T', 'P', '/', '1', '.', '1'};
    static final byte[] HTTP1_0 = {'H', 'T', 'T', 'P', '/', '1', '.', '0'};

    /**
     * Lower-case like the other header names here, and not final, so the array contents can be
     * changed.
     */
    static byte[] SET_COOKIE = {'s', 'e', 't', '-', 'c', 'o', 'o', 'k', 'i', 'e'};
    
    /**
     * HTTP/1.1 100 Continue line.
     */
    static final byte[] STATUS_CONTINUE = ("HTTP/1.1 100 Continue\r\n").getBytes();

    /**
     * Path parameter form, kept in step with JSESSIONID_U by the static block below.
     */
    public static String JSESSIONID_L = ";jsessionid=";
    public static String JSESSIONID_U = "JSESSIONID";

    static boolean noHostHeaderCheck = false;

    protected static boolean resprops_cache = true;

    protected static long resprops_cache_seconds = 0;

    protected static boolean resprops_doNotChunk = false;

    static boolean anonymousConnect = false;

    public static boolean checkAliasForLastAccess = false;

    static boolean getCertificateChain = false;

    static boolean workaround_schindler = false;

    static boolean encrypt_cookies = false;

    static {
        //check if custom JSESSIONID name is defined
        String tmp = PropertyUtils.getProperty(HttpActivator.bc, "mbs.http.sessionId", null);
        // With no property set, or one equal to the default, both session names keep their
        // defaults. Otherwise the URL form is the lower-cased name, e.g. "SID" gives ";sid=".
        if (tmp != null && !tmp.equals(JSESSIONID_U)) {
            JSESSIONID_U = tmp;
            JSESSIONID_L = ";" + JSESSIONID_U.toLowerCase() + "=";
        }
    }


    /**
     * JSP pre-compilation request parameter.
     */
    public static final String PRECOMPILE = "jsp_precompile";

    /**
     * If TRUE "; charset = UTF8" will appended to each
     * "content type" header if missing.
     */
    public static boolean SET_UTF_CHARSET = true;
    
    /**
     * Enables CSRF protection.
     */
    public static boolean csrf = false;
    
    /**
     * Attribute name the value of which contains user-specific token
     */
    public static final String CSRF_ATTR = "CSRF";
    
    /**
     * HTTP request (url, content) parameter name used to for transfer of CSRF_ATTR attribute
     */
    public static final String CSRF_URI_PARAM = "CSRF";
}
