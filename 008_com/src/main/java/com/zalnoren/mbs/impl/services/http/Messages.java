package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Holds the message texts used by the HTTP Bundle. Messages with arguments
 * use {0}, {1}, ... placeholders.
 */
public final class Messages extends NLS {
  
  /** Holds the path and the name of the bundle. */
  public static final String BUNDLE_NAME = 
                        "com.zalnoren.mbs.impl.services.http.messages";
  
  /**
   * Suffix appended to the messages.
   */
  public static final String LOCALE = "";
  
  /** Constructor. */
  private Messages() {
  }
  
  /** Key String for message's identifier. */
  public static final String MISSING_CRLF = 
                                     "Some CRLF bytes are missing!" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String NO_LF_FOLLOWS_CR = 
                                     "No LF follows CR!" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERROR_MAKING_ANSWER = 
                            "[HTTP] Error while making answer at connection {0}" 
                            + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERROR_UPDATING_CONF =
                        "[HTTP] Error while updating server configuration!"
                        + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String WARN_FILTER_DESTROY = 
                        "Exception while calling destroy() on Filter {0}"
                        + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERROR_REGGING_ROOT_FOLDER =
                               "[HTTP] Error while registering Root Folder Resource!"
                               + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String FILTER_ERR_REG = 
                                     "Filter instance already registered" + LOCALE;
   
  
  /** Key String for message's identifier. */
  public static final String NO_ERROR_PAGE = 
                                     "Handling JSP Error. No error page." + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ALIAS_ALREADY_REGISTERED =
                               "Alias \"{0}\" already registered "
                               + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERROR_PARSING_HEX = 
                                     "Error in parsing hex ecoding!" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String PU_USING_PH =
      "Upgrading protocol with ProtocolHandler {0}"
        + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String SERVLET_REGGED_AT =
         "[HTTP] Servlet registered at \"{0}\"" + LOCALE;
    
 /** Key String for message's identifier. */
  public static final String FACTORY_NAME = 
                                     "HTTP Server Configuration" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String IDLE_SUFFUX = " - Idle" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String ERR_ERRHANDLER = 
                                     "Error from HttpErrorHandler {0}" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String STREAM_CLOSED = 
                                     "Stream closed" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERROR_RESOLVING = 
                                    "[HTTP] Could not resolve {0}" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERROR_FINISHING_RESPONSE = 
           "[HTTP] IO Error while finishing response for URI {0} " +
                                " from client address {1}" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERROR_CLEANING_REQ_BYTES = 
           "[HTTP] Problem while cleaning forgotten request bytes in connection {0}"
           + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String WARN_FILTER_BLOCKED = 
           "Removing blocked filter {0}" 
           + LOCALE;

  /** Key String for message's identifier. */
  public static final String WARN_404_FILE = 
           "404 File does not exists: {0}" 
           + LOCALE;

  /** Key String for message's identifier. */
  public static final String ERROR_REGGING_ROOT = 
                               "[HTTP] Error while registering root resources!"
                               + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String SECURE_HTTP_STOPPED =
            "[HTTP] Secure {0} stopped!" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String CANT_RESOLVE =
           "{0} can not be resolved!" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERROR_PARSING_COOKIE_HEADER =
          "[HTTP] Error while parsing cookie request header."
           + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String JSP_ERROR =
   "Handling JSP Error, exception nested in a ServletException is: "
   + LOCALE;

  
  /** Key String for message's identifier. */
  public static final String PU_PH_REMOVED = 
      "Removing ProtocolHandler {0} with registration property "
        + "http.upgrade.protocol = {1}" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String NO_LF_AFTER_CR = 
                              "No LF after CR!" + LOCALE;

  
  /** Key String for message's identifier. */
  public static final String STATUS_LINE_AND_HEADERS =
           "[HTTP] Status Line and headers for URI {0}, connection {1}: \"{2}\"" 
           + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String PU_NO_PH = 
                              "Protocol Upgrade: unable to find ProtocolHandler service for URI {0}" 
                              + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String CREATE_SERVICE_FACTORY_TOOK =
          "[HTTP Activator] Creating HttpServiceFactory took "
          + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ALIASES_MUST_BE_EVEN = 
                                        "Aliases must be even number!" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String PU_NO_UPGRADE = 
                              "Missing upgrade header so returning false" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String INVALID_REQUEST_URI =
   "Request URI must be either absolute uri or absolute path. "
   + "Absolute path in URI must start with '/'![RFC 2396]"+ LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String ERROR_PAGE_TEMPLATE =
         "<html><head><title>Error Page</title></head>" +
            "<body><h2>An Error Has Occurred</h2>" +
            "{0}</body></html>"+ LOCALE;
   
  /** Key String for message's identifier. */
  public static final String ERROR_PARSE_POST_DATA =
             "[HTTP] Could not parse post data, as intput stream has already been got!"
             + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String IMMUTABLE =
                        "This Map is immutable!"
                        + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERR_RES = 
                        "Error reading resource {0} : {1}" + LOCALE;
  /** Key String for message's identifier. */
  public static final String NO_SEC_RANDOM =
                        "Can't load java.security.SecureRandom, will use " +
                        "java.util.Random instead" + LOCALE;
     
  
  /** Key String for message's identifier. */
  public static final String NEW_CONNECTION =
                "[HTTP] New connection {0}" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String ERROR_CLOSING =
               "[HTTP] Error while closing out {0}" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERROR_ANSWERING =
           "[HTTP] Problem while making answer to request {0} from client address {1}"
           + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String ERR_KEYSTORE =
           "Error loading SSL key store" + LOCALE;
  
  
  
  /** Key String for message's identifier. */
  public static final String ALREADY_COMMITED = 
                                        "Response already committed!" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String PLAIN_HTTP_STOPPED =
                                        "[HTTP] Plain {0} stopped!" 
                                        + LOCALE;
    
  
  /** Key String for message's identifier. */
  public static final String SEND_RESPONSE_STATUS =
             "[HTTP] Request for {0} from client address {1} has been sent response status {2}"
             + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String CANNOT_REGISTER_ALTERNATIVE_ALIAS =
               "[HTTP] Alias \"{0}\" already registered! Could not register alternative alias \"{1}\""
               + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String WILL_NOT_MARK_ACCESSED =
                "[HTTP] Session will be not marked accessed, id {0}, channelAlias {1}, current {3}"
                + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String UNSUPPORTED_ENCODING_FALLBACK =
                 "[HTTP] Fallback to encoding {0}" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String UNDEFINED_ERROR = 
                "[HTTP] Error in RootHttpContextImpl!" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String SERVLET_ALREADY_REGGED =
                "Servlet already registered" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String BUFFER_OVERFLOW = 
                                    "Buffer Overflow!" + LOCALE;
  
  
  
  /** Key String for message's identifier. */
  public static final String PU_SECURITY =
                                "Protocol Upgrade: Security is turned on" + LOCALE;
  
  
  
  /** Key String for message's identifier. */
  public static final String UNKNOWN_SCOPE =
                                    "Unidentified scope" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String UPDATING_SECURE_SERVER =
                 "[HTTP] Update for Secure Server received!" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String HANDLING_JSP_ERROR =
  "Handling JSP Error, error page URL: {0} " + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String USING_CHARSET =
            "[HTTP] Using charset {0} (default is ISO8859_1) for decoding posted or query data: {1}"
            + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String READ_REQUEST_LINE =
             "[HTTP] Read new request line {0}" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String REQUEST_LINE =
                "[HTTP] Request line - command={0}, uri={1}, query={2}, version={3}, connection={4}"
                + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String SERVER_NAME_TEMPLATE =
               "{0}/InetAddress:{1}/Port:{2}/MaxUsers:{3}"
               + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String ERROR_302_TEMPLATE =
         "<html><head><title>302 Found</title></head>" +
         "<body><h1>The Resource Has Been Temporary Moved at Another Location</h1>" +
         "<p>Try at this location: <a href=\"{0}\">{0}</a></p></body></html>"
         + LOCALE;
    
  
  /** Key String for message's identifier. */
  public static final String ERROR_CONFIG_RES_PROPS =
           "[HTTP] Error while configuring resource properties!" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String ALIAS_ALREADY_REGGED = 
                                    "Alias \"{0}\" is already registered" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String NO_SOCKET =
                                     "no socket" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ALREADY_GOT_STREAM =
                                     "Stream has already been got!" + LOCALE;

  /** Key String for message's identifier. */
  public static final String WAIT_FOR_CONF_TOOK =
           "[HTTP Activator] Waiting to obtain configuration took "
           + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String HTTP_CLOSED =
                                    "Http Service Closed!" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String WARN_ERRHANDLER =
                "Exception while calling handleError() on HttpErrorHandler {0}"
                + LOCALE;
   
  
  /** Key String for message's identifier. */
  public static final String ERR_SSL =
             "SSL Error, Stopping Secure Server" + LOCALE;
  
  
  
  /** Key String for message's identifier. */
  public static final String ALREADY_WRITTEN =
                                    "Page is not buffered and contents has already been written."
                                    + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String UNSUPPORTED_ENCODING =
                 "[HTTP] VM Does not support the encoding defined by mbs.http.encoding : {0}"
                 + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String ERR_FILTERS =
                 "Error loading FiltersManager: {0}" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERROR_BINDING_STARTING_SECONDARY =
                 "[HTTP] Could not bind {0} at address and primary port {1}:{2}. Starting server on the secondary port.. "
                 + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String AUTH_FAILED =
                         "Authorization Failed!" + LOCALE;
      
  
  
  /** Key String for message's identifier. */
  public static final String WARN_SL =
                         "Exception notifying session listener {0}" + LOCALE;
  
  
  
  /** Key String for message's identifier. */
  public static final String ERROR_INIT_POST_DATA =
                 "[HTTP] Error in initing post data!" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String TIMEOUT_CLOSING =
                  "[HTTP] Response timeout passed. Closing connection from {0}"
                  + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String MISSING_UA =
                                   "No UserAdmin Service!" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String INVALID_MIME_TYPES =
                           "MIME types are null or of odd length!" + LOCALE;
  
  /** Key String for message's identifier. */
  public static final String ERROR_NO_URI_IN_REQUEST = 
        "No URI read in request. Command read: {0}" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String FORBIDDEN =
          "Access to root resource {0} is forbidden by the HTTP Server configuration"
          + LOCALE;

  /** Key String for message's identifier. */
  public static final String LOG_HEAD = "[HTTP] [ServletContext] " + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String ERROR_SETTING_BUFFER_SIZE =
                "[HTTP] Error while setting buffer size of HttpOutputStream."
                + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String ERROR_GET_CONFIGURATION =
                "Error getting the configuration" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String NO_SSL_AT_ATTEMPT =
                "SSL packages not available at attempt #{0}" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String ERROR_INIT_PARAMS =
                "[HTTP] Error while initing parameters!" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String RESOURSE_REGGED_AT =
               "[HTTP] Resource registered at \"{0}\"" + LOCALE;
  
  
  /** Key String for message's identifier. */
  public static final String CLOSING_CONNECTION =
               "[HTTP] Will close the connection from {0}" + LOCALE;

  
 /** Key String for message's identifier. */
   public static final String ROOT_ALIAS_REGGED = 
                                  "Root folder alias \"{0}\""+ 
                                  "  has already been registered by another bundle!" 
                                  + LOCALE;
   
   /** Key String for message's identifier. */
   public static final String INVALID_HEX_CHAR = 
                                     "Improper hex char: {0}" + LOCALE;
   
   /** Key String for message's identifier. */
   public static final String PRECONDITION_FAILED = 
                                     "Precondition Failed" + LOCALE;
         
   /** Key String for message's identifier. */
   public static final String UNEXPECTED_EOF = 
                                     "EOF reached before having read an ending CRLF" + LOCALE;
  
   
   /** Key String for message's identifier. */
   public static final String NOTHING_TO_CLEAR  =
                                     "Page is not buffered - there's nothing to clear!" 
                                     + LOCALE;
   
   /** Key String for message's identifier. */
   public static final String URI_NOT_FOUND  =
                                      "URI {0} Not Found" 
                                      + LOCALE;
   
   /** Key String for message's identifier. */
   public static final String PU_UPGRADE_URI  =
                                      "Upgrading protocol for URI {0}" 
                                      + LOCALE;
   
   
   /** Key String for message's identifier. */
   public static final String SECURE_SERVER_NAME = 
                  "HTTP Server SecureSocket";
    
   
   /** Key String for message's identifier. */
   public static final String ALREADY_GOT_OUTPUT_STREAM =
                  "OutputStream already got!";
   
   
   /** Key String for message's identifier. */
   public static final String CANNOT_BE_NULL =
                  "The request and/or response object cannot be null.";
   
  
   /** Key String for message's identifier. */
   public static final String ERROR_SERVICING =
       "[HTTP] Servlet Exception while servicing request {0}. ";
   
   
   
   /** Key String for message's identifier. */
   public static final String ERROR_PARSING_REQUEST =
       "[HTTP] HttpException while parsing a request at connection {0}";
    
   
   /** Key String for message's identifier. */
   public static final String ERROR_LOADING_HASH_ALGORITHM = 
                 "Can't load algorithm {0}, will use {1} as default";
   
   /** Key String for message's identifier. */
   public static final String ABORT_READING_SKIP = 
                 "Reading request input stream from {0} is aborted, because underlying stream cannot skip more bytes.";
     
   
   /** Key String for message's identifier. */
   public static final String WARN_HL = 
                 "Hanged HttpSessionListener {0}, starting new dispatcher thread";
   
   /** Key String for message's identifier. */
   public static final String THREAD_NAME = "HTTP Thread Process";
   
   
   /** Key String for message's identifier. */
   public static final String REGISTER_SERVICE_TOOK = 
              "[HTTP Activator] Registering HttpService took ";
   
   
   /** Key String for message's identifier. */
   public static final String PU_OLD = 
                             "The old WebSockets implementation is turned on";
   
   /** Key String for message's identifier. */
   public static final String FAILURE_JSPFACTORY_RELEASE = 
                             "[HTTP] Failure in JspFactory release!";
   
   
   /** Key String for message's identifier. */
   public static final String RESPONSE_ALREADY_COMMITED = 
                              "Response already committed!";
   
   
   /** Key String for message's identifier. */
   public static final String PU_UPGRADE_TO = 
                              "Trying to upgrade to the protocol {0}";
   
   
   /** Key String for message's identifier. */
   public static final String REGEX_WARN = 
                        "[HTTP] Can't load regex patterns! Simple alias matching will be used";
   
   
   /** Key String for message's identifier. */
   public static final String BINDING_TO = 
                                    "[HTTP] Trying to bind {0} to {1}:{2}";
   
   
   /** Key String for message's identifier. */
   public static final String NEED_REQUEST_AND_RESPONSE  = 
                                    "HttpServletRequest and HttpServletResponse necessary!";
   
   
   /** Key String for message's identifier. */
   public static final String ERROR_CLOSING_SOCKET =
                "[HTTP] Error while closing socket of connection {0}";
   
   
   /** Key String for message's identifier. */
   public static final String SSL_FILTER_ERROR =
                "[HTTP] SSLServerSocketFactory filter error";
   
   
   /** Key String for message's identifier. */
   public static final String ALREADY_CLOSED =
                "JspWriter already closed!";
   
   
   /** Key String for message's identifier. */
   public static final String ERR_MAXREQ_LEN =
                "[HTTP] Request too long! {0} > {1}";
   

   /** Key String for message's identifier. */
   public static final String NO_FACTORY = 
                "No SSLServerSocketFactory found!";
   
   
   /** Key String for message's identifier. */
   public static final String NULL_QUERY_PARAM = 
                 "Query parameter name or value is null!";
   
   
   /** Key String for message's identifier. */
   public static final String PU_PH_ADDING =
                 "Adding ProtocolHandler {0} with registration property http.upgrade.protocol = {1}";
   
   
   /** Key String for message's identifier. */
   public static final String ERROR_OPENING_SOCKET =
                 "[HTTP] Error while trying to open server socket.";
   
   
   /** Key String for message's identifier. */
   public static final String READING_PROPS_TOOK =
                    "[HTTP Activator] Reading some system properties took ";

   /** Key String for message's identifier. */
   public static final String MSG_404 =
                    "Missing resource {0}";
   
   /** Key String for message's identifier. */
   public static final String UNEXPECTED_ERROR =
                    "[HTTP] Unexpected error!"; 
   
   
   /** Key String for message's identifier. */
   public static final String REGISTER_MANAGER_COMMON_TOOK =
                    "[HTTP Activator] Registering ManagedService with COMMON_PID took ";
   
   
   /** Key String for message's identifier. */
   public static final String MISSING_USER =
                    "No Such User {0}";
   
   
   /** Key String for message's identifier. */
   public static final String INVALID_ALIAS =
                    "Alias MUST start with '/' and  MUST NOT end with '/'!";
   
   
   /** Key String for message's identifier. */
   public static final String ALREADY_FLUSHED =
                    "Buffer already flushed!";

   
   /** Key String for message's identifier. */
   public static final String REGISTERED_RESOURCE =
                    "[HTTP] Resource registered at {0}";
   
   
   /** Key String for message's identifier. */
   public static final String NO_HOST_HEADER =
                    "No Host header in request to URI {0}";
   
   
   /** Key String for message's identifier. */
   public static final String CANT_WRITE_BYTE_ARRAY =
                    "This is a non-autoflush buffered page, can not write byte arrays!";
   
   
   /** Key String for message's identifier. */
   public static final String END_START =
                    "[HTTP Activator] [END - start method] HTTPActivator.start() method executed for ";
   
 
   /** Key String for message's identifier. */
   public static final String JSPWRITER_ALREADY_FLUSHED =
                    "JspWriter already flushed!";
   
   
   /** Key String for message's identifier. */
   public static final String INVALID_NAME =
                    "Name MUST not be null and  MUST NOT end with '/'!";
   
   
   /** Key String for message's identifier. */
   public static final String ALIAS_NOT_REGGED_BY_BUNDLE =
                    "Alias \"{0}\" has not been registered by bundle with id {1}";
   
   
   /** Key String for message's identifier. */
   public static final String ERROR_BINDING_EXC =
                    "[HTTP] Could not bind {0} at address and primary port {1}:{2} Exc: {3}";
   
   
   /** Key String for message's identifier. */
   public static final String ERROR_GETTING_PROP =
                    "Error while getting property \"{0}\"";
   
   
   /** Key String for message's identifier. */
   public static final String ERROR_NO_MESSAGE =
                    "No message";
   
   
   /** Key String for message's identifier. */
   public static final String REQUEST_HEADERS =
                    "[HTTP] Request Headers - uri={0}, connection={1}, header=\"{2}\"";
   
   
   /** Key String for message's identifier. */
   public static final String ERROR_PROCESSING_AUTH =
                    "[HTTP] Error while trying to process authorization!";
   
   
   /** Key String for message's identifier. */
   public static final String ERR_TRUSTSTORE =
                    "Error loading SSL trust store";
   
   
   /** Key String for message's identifier. */
   public static final String ERROR_HANDLING_REQUEST =
                    "[HTTP] Error while handling request or making answer to connection {0}";
   
   
   /** Key String for message's identifier. */
   public static final String ERROR_SO_TIMEOUT =
                    "[HTTP] Could not set SO_TIMEOUT to {0}";
   
   
   /** Key String for message's identifier. */
   public static final String LENGTH_EXCEEDED =
                    "Length: {0}, offset: {1}, exceed buffer length {3}.";
   
   
   /** Key String for message's identifier. */
   public static final String FAILED_TO_DECODE_COOKIE =
                    "[HTTP] Failed to decode cookie value {0}";
   
   
   /** Key String for message's identifier. */
   public static final String FORBIDDEN_W =
                    "Access to root resource {0} is forbidden by the HTTP Server configuration: {1}";
   
   
   /** Key String for message's identifier. */
   public static final String TRAVERSAL_ATTACK =
                    "Traversal attack occurred with the following resource: {0}";
   
   
   /** Key String for message's identifier. */
   public static final String GROUP_DESCR_1 =
                    "HTTP Service commands";
   
   
   /** Key String for message's identifier. */
   public static final String SESSION_COUNTER_MISMATCH =
                    "[HTTP] Session counter mismatch! Will invalidate session with id {0}";
   
   
   /** Key String for message's identifier. */
   public static final String ERR_DB =
                    "Can't initialize cached resources DB!";
   
   
   /** Key String for message's identifier. */
   public static final String FORBIDDEN_P =
                    "Forbidden";
   
   
   /** Key String for message's identifier. */
   public static final String UNSUPPORTED_PROTO_VERSION =
                    "Unsupported HTTP Protocol Version: {0}";
   
   
   /** Key String for message's identifier. */
   public static final String ALIAS_UNREGGED =
                    "[HTTP] Alias \"{0}\" unregistered";
   
   
   /** Key String for message's identifier. */
   public static final String ERR_404_FILE =
                    "Error reading from the 404 File {0}";
   
   
   /** Key String for message's identifier. */
   public static final String INVALID_SESSION_SCOPE =
                    "Session scope is invalid - there is no session created.";
   
   
   /** Key String for message's identifier. */
   public static final String FANCY_ERROR_TEMPLATE =
                    "<HTML><HEAD><TITLE>{0}</TITLE></HEAD><BODY><H1>{0} {1}</H1></BODY></HTML>";
   
   
   /** Key String for message's identifier. */
   public static final String ERROR_PARSING_LOCALE =
                    "[HTTP] Error while parsing locale header!";
   
   
   /** Key String for message's identifier. */
   public static final String FAILED_TO_ENCRYPT_SESSION_ID =
                    "[HTTP] Failed to encrypt session id {0}";
   
   
   /** Key String for message's identifier. */
   public static final String SERVICE_REQUEST =
                    "[HTTP] New request should be serviced. Request URI is {0} from connection {1}";
   
   
   /** Key String for message's identifier. */
   public static final String ERR_UPDATED =
                    "Error updating pid {0}";
   
   
   /** Key String for message's identifier. */
   public static final String RESPONSE_IS_COMMITTED =
                    "The response object has been committed.";
   
   
   /** Key String for message's identifier. */
   public static final String INVALID_URI_SCHEME =
                    "Mismatched scheme in absolute URI and server port! Secure/Insecure scheme received at insecure/secure port!";
   
   
   /** Key String for message's identifier. */
   public static final String NO_SUCH_ALIAS =
                    "No such alias - \"{0}\"";
   
   
   /** Key String for message's identifier. */
   public static final String BEGIN_START =
                    "[HTTP Activator] [BEGIN - start method] Creating Log instance took ";
   
   
   /** Key String for message's identifier. */
   public static final String SERVER_NAME_STARTED =
                    "[HTTP] Server {0} started";
   
   
   /** Key String for message's identifier. */
   public static final String REGISTER_MANAGER_PLAIN_TOOK =
                    "[HTTP Activator] Registering ManagedService with PLAIN_PID took ";
   
   
   /** Key String for message's identifier. */
   public static final String TIMEOUT_CLOSING_1 =
                    "[HTTP] Timeout for connection {0} has expired. Closing socket";
   
   
   /** Key String for message's identifier. */
   public static final String FILTER_NULL =
                    "Filter is null!";
   
   
   /** Key String for message's identifier. */
   public static final String ALREADY_GOT_READER =
                    "Reader has already been got!";
   
   
   /** Key String for message's identifier. */
   public static final String ALIAS_UNREGISTERED =
                    "[HTTP] Alias \"{0}\" unregistered";
   
   
   /** Key String for message's identifier. */
   public static final String PU_SECURITY_DENIED =
                    "Protocol Upgrade: Access to URI {0} denied!\"";
   
   
   /** Key String for message's identifier. */
   public static final String ERROR_BINDING_SECONDARY =
                    "[HTTP] Could not bind {0} at address and secondary port {1}:{2}";


   /** Key String for message's identifier. */
   public static final String CALLING_INVALID_SESSION =
                    "Method called on an invalid session!";


   /** Key String for message's identifier. */
   public static final String ERROR_STARTING =
                    "[HTTP] Could not start {0}";


   /** Key String for message's identifier. */
   public static final String ALREADY_GOT_WRITER =
                    "Writer already got!";


   /** Key String for message's identifier. */
   public static final String ERROR_REGGING_ROOT_ALIAS =
                    "Root dir alias \"{0}\"  could not be registered: ";


   /** Key String for message's identifier. */
   public static final String CANNOT_GET_CERTIFICATE_CHAIN =
                    "[HTTP] Error while getting certificate chain. No X509Certificate attribute will be present.";


   /** Key String for message's identifier. */
   public static final String CREATE_MANAGER_TOOK =
                    "[HTTP Activator] Creating ServerManager took ";


   /** Key String for message's identifier. */
   public static final String ERROR_BINDING =
                    "[HTTP] Could not bind {0} at address and primary port {1}:{2}";


   /** Key String for message's identifier. */
   public static final String ERR_SLTH =
                    "Error starting session events dispatcher thread";


   /** Key String for message's identifier. */
   public static final String UPDATE_PROPS_TOOK =
                    "[HTTP Activator] Updating props took ";


   /** Key String for message's identifier. */
   public static final String PATTERN_NULL =
                    "Pattern is null!";
   
   
   /** Key String for message's identifier. */
   public static final String UPDATING_PLAIN_SERVER =
                    "[HTTP] Update for Plain Server received!";
   
   
   /** Key String for message's identifier. */
   public static final String PLAIN_SERVER_NAME =
                    "HTTP Server PlainSocket";
   
   
   /** Key String for message's identifier. */
   public static final String NO_SECONDARY_PORT =
                    "[HTTP] No secondary port set for {0}. Server will not be started";
}
