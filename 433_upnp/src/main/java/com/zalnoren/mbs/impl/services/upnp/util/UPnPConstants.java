/*
 * Collects the string, byte and numeric constants shared by the UPnP code: HTTP, SSDP and event
 * header names and values, prebuilt raw HTTP responses, configuration property keys with their
 * defaults, and public static fields holding the current values of some of those properties. Most
 * members are final, but the fields named propertyVal..., propVal... and propertyAction... can be
 * assigned from anywhere, so a value written by one component is seen by every other reader.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.mbs.impl.services.upnp.xml.parser.CharSet;

/**
 * Declared final, so besides not being instantiated it cannot be subclassed either.
 */
public final class UPnPConstants {

	// predefined Header Fields
    public final static String HH_EXPECT = "EXPECT";
    /**
     * Header names are kept in upper case, except HH_USER_AGENT, which is spelled in mixed case.
     */
    public final static String HH_ACCEPT_LANGUAGE = "ACCEPT-LANGUAGE";

    /**
     * CONTENT-LENGTH and TRANSFER-ENCODING are the two HTTP ways of framing a body;
     * HH_VAL_TRANSFER_ENCODING_CHUNKED is the matching value for the second.
     */
    public final static String HH_CONTENT_LENGTH = "CONTENT-LENGTH";
	public final static String HH_CONTENT_TYPE = "CONTENT-TYPE";
	public final static String HH_TRANSFER_ENCODING = "TRANSFER-ENCODING";

    public final static String HH_SOAPACTION = "SOAPACTION";
    public final static String HH_MAN = "MAN";

	/**
	 * In UPnP eventing, CALLBACK, TIMEOUT and SID are carried by subscription requests and SEQ by
	 * event notifications.
	 */
	public final static String HH_CALLBACK = "CALLBACK";
	public final static String HH_TIMEOUT = "TIMEOUT";
	public final static String HH_SID = "SID";
	public final static String HH_HOST = "HOST";
    public final static String HH_SEQ = "SEQ";

    /**
     * NT and NTS carry the notification type and subtype in SSDP and event messages.
     */
    public final static String HH_NT = "NT";
    public final static String HH_NTS = "NTS";
    public final static String HH_SERVER = "SERVER";

	/**
	 * User-Agent
	 */
    public final static String HH_USER_AGENT = "User-Agent";


	/**
	 * Header field value constants
	 */

    public final static String HH_HTTP11 = "HTTP/1.1";

    /**
     * Ends in CRLF, so it can be appended as a whole header line without adding a separator.
     */
    public final static String HTTP_CONNECTION_CLOSE_RN = "CONNECTION: close\r\n";

    /**
     * HH_UPNP_EVENT and HH_UPNP_PROPERTI_CHANGE are the NT and NTS values of event notifications.
     */
    public final static String HH_UPNP_EVENT = "UPNP:EVENT";

    public final static String HH_UPNP_PROPERTI_CHANGE = "UPNP:PROPCHANGE";

	/**
	 * values for transfer encoding header value
	 */
    public final static String HH_VAL_TRANSFER_ENCODING_CHUNKED = "chunked";

	/**
	 * SSDP_ALIVE and SSDP_BYEBYE are NTS values of SSDP notifications, written in upper case like
	 * the header names.
	 */
	public final static String SSDP_ALIVE =  "SSDP:ALIVE";

    public final static String SSDP_BYEBYE = "SSDP:BYEBYE";

    public final static String SSDP_UPNP_ROOTDEVICE = "UPNP:ROOTDEVICE";

	public final static String EXPECTATION_100_CONTINUE = "100-continue";

    /**
     * Product token of the UPnP version, as placed inside SERVER and User-Agent values.
     */
    public final static String UPNP_10 = "UPnP/1.0";

    /**
     * Full request line of an SSDP NOTIFY message; the asterisk stands in the place of a request
     * path.
     */
    public final static String NOTIFY = "NOTIFY * HTTP/1.1";

	/**
	 * http code for "Internal Server Error"
	 */
    public final static String HTTP500 = "500";

	/**
	 * http code for "Ok"
	 */
    public final static String HTTP200 = "200";

	//405 Method Not Allowed
    public final static String HTTP405 = "405";

	/**
	 * Status line without a trailing CRLF; BA_HTTP_11_OK_RN_RN below is the same line already
	 * followed by the blank line that ends the headers.
	 */
	public final static String HTTP_11_OK = "HTTP/1.1 200 OK";

	/**
	 * The byte arrays are encoded once, with the platform default charset, when the class loads;
	 * they are public and mutable, so every sender shares the same array and none may change its
	 * contents.
	 */
	public final static byte [] BA_HTTP_11_OK_RN_RN = "HTTP/1.1 200 OK\r\n\r\n".getBytes();

	/**
	 * A complete 100 Continue interim response, terminating blank line included.
	 */
	public final static byte [] BA_HTTP_11_CONTINUE_RN_RN = "HTTP/1.1 100 Continue\r\n\r\n".getBytes();

	/**
	 * Built from HTTP_CONNECTION_CLOSE_RN, so the byte and string forms always hold the same text.
	 */
	public final static byte [] BA_HTTP_CONNECTION_CLOSE_RN = HTTP_CONNECTION_CLOSE_RN.getBytes();


	/**
	 * Precondition Failed
	 */
    public final static byte [] BA_ERROR_412 = "HTTP/1.1 412 Precondition Failed\r\nCONNECTION: close\r\n\r\n"
                                                        .getBytes();

	/**
	 *  Bad request
	 */
    public final static byte [] BA_ERROR_400 = "HTTP/1.1 400 Bad Request\r\nCONNECTION: close\r\n\r\n".getBytes();

	public final static String UNKNOWN_VERSION = "Unknown version";

	public final static String UNKNOWN_OS_NAME = "Unknown OS name";

	/**
	 * client http methods
	 */
    public final static String HTTP_METHOD_GET = "GET";
    /**
     * M-POST is the extension form of POST used for action calls.
     */
    public final static String HTTP_METHOD_POST = "POST";
    public final static String HTTP_METHOD_MPOST = "M-POST";
    public final static String HTTP_METHOD_SUBSCRIBE = "SUBSCRIBE";
    public final static String HTTP_METHOD_UNSUBSCRIBE = "UNSUBSCRIBE";
    /**
     * The bare method name, while NOTIFY above is the whole SSDP request line.
     */
    public final static String HTTP_METHOD_NOTIFY = "NOTIFY";

	/**
	 * prefix for debug messages
	 */
    public final static String DEBUGB = "[UPnPDriver] - ";

	/**
	 * http endline
	 */
    public final static String RN = "\r\n";
    /**
     * NR holds the same two characters as RN in reverse order, line feed first.
     */
    public final static String NR = "\n\r";
    public final static String N = "\n";
    public final static String R = "\r";

    /**
     * Default of zero retries for PROPERTY_SUBSCRIBTION_MAX_RETRIES.
     */
    public static final int PROPERTY_DEF_VAL_SUBSCRIBTION_MAX_RETRIES = 0;

    /**
     * Default of false for PROPERTY_ENABLE_MULTICASTSERVERLESS_OPERATION.
     */
    public static final boolean PROPERTY_DEF_VAL_ENABLE_MULTICASTSERVERLESS_OPERATION = false;

    /**
     * Default HTTP server ports run from 40044 to 40144, the bounds lying 100 apart.
     */
    public static final int PROPERTY_DEF_VAL_HTTP_SERVER_MAXPORT = 40144;

    public static final int PROPERTY_DEF_VAL_HTTP_SERVER_MINPORT = 40044;

    /**
     * Default for PROPERTY_MULTICAST_PORT; 1900 is the standard SSDP multicast port.
     */
    public static final int PROPERTY_DEF_VAL_MULTICAST_PORT = 1900;

    /**
     * Every property key in this class starts with mbs.upnp. except PROPERTY_BIND_ADDRESS, whose
     * value is upnp.bind.address.
     */
    public final static String PROPERY_ENABLE_LOCALHOST_OPERATIONS = "mbs.upnp.enable_localhost_operations";

    public final static String PROPERY_DISABLE_MULTIPLE_INTERFACES = "mbs.upnp.disable_multiple_interfaces";

	/**
     * Property for HTTP client get operation timeout
	 */
    public final static String PROPERTY_HTTP_GET_TIMEOUT = "mbs.upnp.http.client.getoperationtimeout";

    /**
     * Property for multicast port
     */
     public final static String PROPERTY_MULTICAST_PORT =  "mbs.upnp.multicast.port";

    /**
     * Property for HTTP server minimal port
     */
    public final static String PROPERTY_HTTP_SERVER_MINPORT = "mbs.upnp.http.server.portrange.minimum";

    /**
     * Property for HTTP server maximum port
     */
    public final static String PROPERTY_HTTP_SERVER_MAXPORT = "mbs.upnp.http.server.portrange.maximum";

    /**
     * Separate keys disable the cp part and the export part.
     */
    public final static String PROPERTY_DISABLE_CP = "mbs.upnp.cp.disable";

    public final static String PROPERTY_DISABLE_EM = "mbs.upnp.export.disable";

    public final static String PROPERTY_IGNORE_INVALID_SCPDS = "mbs.upnp.cp.ignoreInvalidSCPDs";

    public final static String PROPERTY_IGNORE_SCPDS = "mbs.upnp.cp.ignoreSCPDs";

    public final static String PROPERTY_ALWAYS_READ_DCPDS = "mbs.upnp.cp.alwaysReadDCPDs";

    public final static String PROPERTY_UPNP_START_IN_IPV4_MODE = "mbs.upnp.ipv4.only";

     public final static String PROPERTY_ENABLE_MULTICASTSERVERLESS_OPERATION = "mbs.upnp.multicast.serverless.operation";

    /**
     * Property enabling the network interfaces watchdog
     */
    public final static String PROPERTY_WATCHDOG = "mbs.upnp.watchdog";

    /**
     * Property for the watchdog check interval
     */
    public final static String PROPERTY_WATCHDOG_TIMEOUT = "mbs.upnp.watchdog.timeout";

    /**
     * Property for maximum subscription retries.
     */
     public final static String PROPERTY_SUBSCRIBTION_MAX_RETRIES = "mbs.upnp.subscription.maxRetries";

    public final static String PROPERTY_SERVER_SOCKET_TIMEOUT = "mbs.upnp.server.socket.timeout";

    public final static String PROPERTY_TTL = "mbs.upnp.TTL";

    public final static String PROPERTY_SOCKET_TIMEOUT = "mbs.upnp.socket.timeout";

    public final static String PROPERTY_STOP_TIMEOUT = "mbs.upnp.stop.timeout";

    /**
     * Property for True value of boolean argument
     */
    public final static String PROPERTY_ACTION_ARGUMENT_VAL_TRUE = "mbs.upnp.action.argument.valueTrue";

    /**
     * Property for False value of boolean argument
     */
    public final static String PROPERTY_ACTION_ARGUMENT_VAL_FALSE = "mbs.upnp.action.argument.valueFalse";

	/**
	 * Property for the bind address
	 */
    public final static String PROPERTY_BIND_ADDRESS = "upnp.bind.address";

    public final static String PROPERTY_BIND_INTERFACES = "mbs.upnp.bind.interfaces";

    public final static String PROPERTY_MAX_DRAIN_BYTES = "mbs.upnp.http.maxDrainBytes";

    /**
     * 65536 bytes is 64 KiB; propertyValMaxDrainBytes starts from this value.
     */
    public final static int PROPERTY_DEF_VAL_MAX_DRAIN_BYTES = 65536;

    public final static int PROPERTY_DEF_VAL_SOCKET_TIMEOUT = 0;

	/**
     * Default value for TrueValue of boolean
	 */
    public static String propertyActionArgumentValTrue = "1";

    /**
     * Default value for FalseValue of boolean
     */
      public static String propertyActionArgumentValFalse = "0";

    /**
     * Server socket timeout.
     */
    public static int propertyValServerSocketTimeout = 0;

    /**
     * Socket timeout.
     */
    public static int propertyValSocketTimeout = 5000;

    /**
     * Time-to-Live of the multicast packets send by the UPnP FW instance.
     */
    public static int propertyValTTL = -1;

    /**
     * Starts equal to PROPERTY_DEF_VAL_MAX_DRAIN_BYTES but, not being final, can be replaced at
     * run time.
     */
    public static int propertyValMaxDrainBytes = PROPERTY_DEF_VAL_MAX_DRAIN_BYTES;

    /**
     * The watchdog is off by default; propValWatchdog starts from this value.
     */
    public final static boolean PROPERTY_DEF_VAL_WATCHDOG = false;

    /**
     * 1000 * 30 = 30000, which the watchdog treats as milliseconds, since it passes
     * propValWatchdogTimeout to Thread.sleep: 30 seconds between checks.
     */
    public final static long PROPERTY_DEF_VAL_WATCHDOG_TIMEOUT = 1000 * 30;

    /**
     * transient has no effect on a static field, since static fields are never serialized.
     */
    public transient static boolean propValWatchdog = PROPERTY_DEF_VAL_WATCHDOG;

    /**
     * The watchdog reads this field before every sleep, so a new value applies from its next
     * pause.
     */
    public transient static long propValWatchdogTimeout = PROPERTY_DEF_VAL_WATCHDOG_TIMEOUT;

    public final static String PROPERTY_DEBUG = "mbs.upnp.debug";

    public static final String PROPERTY_FW_LOG_ON_CONSOLE = "mbs.upnp.console";

    /**
     * Default of 30 for the value under PROPERTY_MX_PROP_NAME.
     */
    public final static int PROPERTY_DEF_VAL_MX = 30;

    public final static String PROPERTY_MX_PROP_NAME = "mbs.upnp.cp.mx";

    public final static String PROPERTY_MSEARCH_INTERVAL_PROP_NAME = "mbs.upnp.cp.msearchinterval";

    public final static String PROPERTY_IGNORE_SSDP_ALIVE_NAME = "mbs.upnp.cp.ignore_ssdpalive_for";

    public final static String PROPERTY_IGNORE_INVALID_DCPD_LOCATION_FOR_NAME = "mbs.upnp.cp.invalid_location_header_for";

     public final static String PROPERTY_TRY_TO_PARSE_UNKNOWN_MINOR_VERSION_NAME = "mbs.upnp.cp.ignore-different-minor-version";

     public final static String PROPERTY_SKIP_FAKE_DEVICE_UPDATES = "mbs.upnp.cp.skipFakeDeviceUpdates";

     public final static String PROPERTY_HEADERS_FILTER = "mbs.upnp.cp.headersFilter";

     public final static String PROPERTY_CLIENT_IP_FILTER = "mbs.upnp.cp.ipFilter";

     public final static String SECOND = "SECOND-";

     public final static  String EMPTY_STRING = "";

     /**
     * Constant corresponds to the lower than symbol ( < ) in XML docs.
     */
     public final static CharSet ENTITY_LT   = new CharSet("<");

     /**
     * Constant corresponds to the higher than symbol ( > ) in XML docs.
     */
     public final static CharSet ENTITY_GT   = new CharSet(">");

     /**
     * Constant corresponds to the double quote symbol ( " ) in XML docs.
     */
     public final static CharSet ENTITY_QUOT = new CharSet("\"");

     /**
     * Constant corresponds to the ampersand symbol ( & ) in XML docs.
     */
      public final static CharSet ENTITY_AMP  = new CharSet("&");

     /**
     * Constant corresponds to the apostrophe symbol ( ' ) in XML docs.
     */
      public final static CharSet ENTITY_APOS = new CharSet("'");

     public final static String PROPERTY_SEND_BYEBYE_BEFORE_FIRST_ALIVE = "mbs.upnp.sendByebyeBeforeFirstAlive";

     public final static String PROPERTY_DISABLE_MULTIPLE_DEVICE_ADS = "mbs.upnp.disable_multiple_device_ads";

    /**
     * A string literal is already interned, so intern returns that same instance, and OUT is == to
     * any other "out" literal.
     */
    public static final String OUT = "out".intern();


	/**
     * This is a utility class and is not to be instantiated.
	 */
    private UPnPConstants() {
    }

}
