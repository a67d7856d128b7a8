/*
 * Shared RTSP protocol constants: request method names, status codes grouped by class, header
 * names, the text encoding and line terminator for messages, and an agent string for the proxy.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

public interface RTSPConstants {

	/**
	 * Same value as RTSPConfig's own default port; the two are separate constants, so changing one
	 * leaves the other as it is.
	 */
	public  static final int DEFAULT_RTSP_PORT = 554;

	/**
	 * Java name for ISO-8859-1, which maps each byte to one char, so message text converts to and
	 * from bytes without loss.
	 */
	public  static final String ENCODING = "ISO8859_1";

	/**
	 * RTSP, like HTTP, ends each start line and each header line with CR LF.
	 */
	public  static final String CRLF = "\r\n";

	/**
	 * Standard RTSP request methods.
	 */

	public  static final String METHOD_DESCRIBE = "DESCRIBE";

	/**
	 * Method names are case-sensitive tokens in RTSP, so they must be compared exactly.
	 */
	public  static final String METHOD_ANNOUNCE = "ANNOUNCE";

	public  static final String METHOD_GET_PARAMETER = "GET_PARAMETER";

	public  static final String METHOD_OPTIONS = "OPTIONS";

	public  static final String METHOD_PAUSE = "PAUSE";

	public  static final String METHOD_PLAY = "PLAY";

	public  static final String METHOD_RECORD = "RECORD";

	public  static final String METHOD_REDIRECT = "REDIRECT";

	public  static final String METHOD_SETUP = "SETUP";

	public  static final String METHOD_SET_PARAMETER = "SET_PARAMETER";

	public  static final String METHOD_TEARDOWN = "TEARDOWN";

	/**
	 * Status code (1xx).
	 */

	public  static final int SC_CONTINUE = 100;

	/**
	 * Status code (2xx).
	 */

	public  static final int SC_OK = 200;

	public  static final int SC_CREATED = 201;

	/**
	 * 250, the 451 to 463 range and 551 are codes found only in RTSP; the rest reuse HTTP numbers
	 * and meanings.
	 */
	public  static final int SC_LOW_ON_STORAGE_SPACE = 250;

	/**
	 * Status code (3xx).
	 */

	public  static final int SC_MULTIPLE_CHOICES = 300;

	public  static final int SC_MOVED_PERMANENTLY = 301;

	public  static final int SC_MOVED_TEMPORARILY = 302;

	public  static final int SC_SEE_OTHER = 303;

	public  static final int SC_NOT_MODIFIED = 304;

	public  static final int SC_USE_PROXY = 305;

	/**
	 * Status code (4xx).
	 */

	public  static final int SC_BAD_REQUEST = 400;

	/**
	 * Sent with HEADER_WWW_AUTHENTICATE_KEY as a challenge, which the client answers with a
	 * request that carries HEADER_AUTHORIZATION_KEY.
	 */
	public  static final int SC_UNAUTHORIZED = 401;

	public  static final int SC_PAYMENT_REQUIRED = 402;

	public  static final int SC_FORBIDDEN = 403;

	public  static final int SC_NOT_FOUND = 404;

	public  static final int SC_METHOD_NOT_ALLOWED = 405;

	public  static final int SC_NOT_ACCEPTABLE = 406;

	public  static final int SC_PROXY_AUTHENTICATION_REQUIRED = 407;

	public  static final int SC_REQUEST_TIME_OUT = 408;

	public  static final int SC_GONE = 410;

	public  static final int SC_LENGTH_REQUIRED = 411;

	public  static final int SC_PRECONDITION_FAILED = 412;

	public  static final int SC_REQUEST_ENTITY_TOO_LARGE = 413;

	public  static final int SC_REQUEST_URI_TOO_LARGE = 414;

	public  static final int SC_UNSUPPORTED_MEDIA_TYPE = 415;

	public  static final int SC_PARAMETER_NOT_UNDERSTOOD = 451;

	public  static final int SC_CONFERENCE_NOT_FOUND = 452;

	public  static final int SC_NOT_ENOUGH_BANDWIDTH = 453;

	/**
	 * Answers a request whose Session header names no known session.
	 */
	public  static final int SC_SESSION_NOT_FOUND = 454;

	/**
	 * Used for a method the current session state does not allow, for example PLAY before any
	 * SETUP.
	 */
	public  static final int SC_METHOD_NOT_VALID_IN_THIS_STATE = 455;

	public  static final int SC_HEADER_FIELD_NOT_VALID_FOR_RESOURCE = 456;

	public  static final int SC_INVALID_RANGE = 457;

	public  static final int SC_PARAMETER_IS_READ_ONLY = 458;

	public  static final int SC_AGGREGATE_OPERATION_NOT_ALLOWED = 459;

	public  static final int SC_ONLY_AGGREGATE_OPERATION_ALLOWED = 460;

	public  static final int SC_UNSUPPORTED_TRANSPORT = 461;

	public  static final int SC_DESTINATION_UNREACHABLE = 462;

	public  static final int SC_KEY_MANAGEMENT_FAILURE = 463;

	/**
	 * Status code (5xx)
	 */

	public  static final int SC_INTERNAL_SERVER_ERROR = 500;

	public  static final int SC_NOT_IMPLEMENTED = 501;

	public  static final int SC_BAD_GATEWAY = 502;

	public  static final int SC_SERVICE_UNAVAILABLE = 503;

	public  static final int SC_GATEWAY_TIME_OUT = 504;

	public  static final int SC_RTSP_VERSION_NOT_SUPPORTED = 505;

	public  static final int SC_OPTION_NOT_SUPPORTED = 551;

	/**
	 * Header key names.
	 */
	public static final String HEADER_CSEQ = "CSeq";

	/**
	 * Header names match case-insensitively on the wire, as in HTTP.
	 */
	public  static final String HEADER_USER_AGENT = "User-Agent";
	
	/**
	 * Security headers
	 */
    public static final String HEADER_WWW_AUTHENTICATE_KEY = "WWW-Authenticate";
    
    public static final String HEADER_AUTHORIZATION_KEY = "Authorization";
	

	/**
	 * Description headers
	 */
	public static final String HEADER_CONTENT_BASE = "Content-Base";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	/**
	 * Gives the byte length of a message body, such as an SDP description; when it is absent, no
	 * body is expected.
	 */
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	
	/**
	 * Session identifier that the server returns from SETUP and the client repeats on later
	 * requests.
	 */
	public static final String HEADER_SESSION = "Session";

	/**
	 * Carries the negotiated transport, such as the RTP client and server UDP port pairs agreed in
	 * SETUP.
	 */
	public static final String HEADER_TRANSPORT = "Transport";
	
	public static final String PROXY_USER_AGENT = "Example-Vendor-RTSP-proxy 2.0";

}
