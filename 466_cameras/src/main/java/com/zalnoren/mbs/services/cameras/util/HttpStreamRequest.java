/*
 * Sends one HTTP or HTTPS request and returns an HttpStreamResponse that wraps the still-open
 * response stream. The constructors reduce their arguments to a URL; init sets defaults and the
 * starting headers (Accept, Connection: Close, and a Basic Authorization header when credentials
 * are present). The setters change the method, headers, body and timeouts before sendRequest is
 * called. Plain http writes a raw HTTP/1.1 request over a Socket and parses the status line and
 * headers itself; https goes through HttpURLConnection. After a 401 carrying a WWW-Authenticate
 * challenge, the Authorization header is regenerated and the request is sent once more, but only
 * if the scheme changed. The socket, connection and streams are fields that internalClose releases
 * a single time, guarded by closed.
 */
package com.zalnoren.mbs.services.cameras.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Implementation of HTTP request.
 *
 */
public class HttpStreamRequest {

    /**
     * System property names. The print and debug flags are read again on every check; the two
     * timeouts are read once, in init.
     */
    public static final String PROPERTY_PRINT_ON_KEY = "cameras.http.printOn";
    public static final String PROPERTY_DEBUG_ON_KEY = "cameras.http.debugOn";
    public static final String PROPERTY_CONNECT_TIMEOUT_KEY = "cameras.http.connect.timeout";
    public static final String PROPERTY_REQUEST_TIMEOUT_KEY = "cameras.http.request.timeout";

    /**
     * Values are in milliseconds and apply when the matching system property is missing or not an
     * integer.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 30000; //30 sec
    public static final int DEFAULT_CONNECT_TIMEOUT = 2000; //2 sec
    
    /**
     * HTTP requires CRLF line endings in the request line and headers.
     */
    public static final String NEW_LINE = "\r\n";
    
    
    private static final String DEFAULT_PROTOCOL = "http";
    private static final String HTTPS_PROTOCOL = "https";
    private static final int DEFAULT_PORT = 80;
    /**
     * Lowercase because both readHeaders and the HTTPS path store response header names in
     * lowercase.
     */
    private static final String HEADER_WWW_AUTHENTICATE_KEY = "www-authenticate";

    /**
     * The http path uses socket and both streams; the https path uses connection and streams
     * obtained from it; internalClose releases whichever are set.
     */
    private Socket socket = null;
    private HttpURLConnection connection = null;
    private InputStream inStream = null;
    private OutputStream outStream = null;

    private String host;
    private int port;
    private String username;
    private String password;
    private String uri;
    private String method;
    private String protocol;
    /**
     * The current Authorization value and its scheme ("basic" or "digest"); both are copied into
     * each response so sendRequest can compare schemes after a 401.
     */
    private String authorizationHeader;
    private int requestTimeout;
    private int connectTimeout;
    /**
     * Set to true in init and never changed in this class, so the 401 retry is always allowed.
     */
    private boolean retryOnUnauhtorized;
    private String authorizationType;
    /**
     * Keys are lowercased by addRequestHeader, so adding "ACCEPT" replaces "accept" instead of
     * creating a duplicate.
     */
    private Map requestHeaders;
    private String requestData; 
    private String requestEncoding;
    /**
     * Becomes true in internalClose, which makes further close calls do nothing; sendRequest
     * resets it before a retry.
     */
    private boolean closed;
    /**
     * Only assigned on the https path.
     */
    private URL requestURL;
    
    /**
     * @param host String 
     * @param port int 
     * @param uri String 
     * @param username String 
     * @param password String
     */
    public HttpStreamRequest(String host,
            int port, String uri, String username, String password) {
        // Defaults to plain http.
        this(DEFAULT_PROTOCOL, host, port, uri, username, password);
    }

    /**
     * @param protocol http | https
     * @param host String 
     * @param port int 
     * @param uri String 
     * @param username String 
     * @param password String
     */
    public HttpStreamRequest(String protocol, String host,
            int port, String uri, String username, String password) {
        
        if (protocol == null) {
            protocol = DEFAULT_PROTOCOL;
        }
        if (host == null) {
            throw new IllegalArgumentException("Invalid host");
        }
        // -1 means no port was given: http gets 80 and https gets 443.
        if (port == -1) {
            if (protocol.equalsIgnoreCase("http")) {
                port = DEFAULT_PORT;
            } else if (protocol.equalsIgnoreCase("https")) {
                port = 443;
            }
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(protocol).append("://").append(host).append(':').append(port);
            if (uri != null && uri.length() > 0) {
                sb.append(uri);
            }

            init(new URL(sb.toString()), username, password);

        } catch (MalformedURLException me) {
            // A malformed URL is rethrown as IllegalArgumentException.
            throw new IllegalArgumentException("Invalid URL. Reason: " + me.getMessage());
        }
    }

    /**
     * @param url URL
     * @param username String
     * @param password String
     */
    public HttpStreamRequest(URL url, String username, String password) {
        init(url, username, password);
    }

    private void init(URL url, String username, String password) {
        this.host = url.getHost();
        this.port = url.getPort();
        this.protocol = url.getProtocol();

        // URL.getPort returns -1 when the URL names no port, so the same defaults as in the
        // constructor are applied here.
        if (port == -1) {
            if (protocol.equalsIgnoreCase("http")) {
                port = DEFAULT_PORT;
            } else if (protocol.equalsIgnoreCase("https")) {
                port = 443;
            }
        }

        // getFile keeps the query string, so "/a?b=1" is sent as is; an empty path becomes "/".
        this.uri = url.getFile();
        if (uri == null ||
                uri.length() == 0) {
            uri = "/";
        }

        this.requestHeaders = new HashMap();
        this.method = "GET";
        // Integer.getInteger falls back to the default when the property is missing or not a
        // number.
        this.connectTimeout = Integer.getInteger(PROPERTY_CONNECT_TIMEOUT_KEY, DEFAULT_CONNECT_TIMEOUT); // 2000 by default;
        this.requestTimeout = Integer.getInteger(PROPERTY_REQUEST_TIMEOUT_KEY, DEFAULT_REQUEST_TIMEOUT); // 30000 by default
        this.retryOnUnauhtorized = true;
        this.username = username;
        this.password = password;
        this.authorizationType = null;
        this.authorizationHeader = null;
        this.requestData = null;
        this.requestEncoding = null;
        // Runs last because the Basic header it may add needs username and password already set.
        initRequestHeaders();
    }

    private void initRequestHeaders() {
        addRequestHeader("Accept", "*/*");
        addRequestHeader("Connection", "Close");
        // Credentials are sent up front as Basic, so a server that accepts Basic needs no retry.
        if (hasUserData()) {
            generateAuthorizationHeader(null);
        }
    }
    

    /**
     * Close open streams/
     */
    public void close() {
        internalClose();
    }

    /**
     * 
     * @param method HTTP method GET, PUT, POST... 
     */
    public void setMethod(String method) {
        this.method = method;
    }
    
    /**
     * Adds custom request header
     * @param key
     * @param value
     */
    public void addRequestHeader(String key, String value) {
        // Names are lowercased before storing; a null value removes the header instead.
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Invalid key");
        }
        key = key.toLowerCase();
        if (value != null) {
            this.requestHeaders.put(key, value);
        } else {
            this.requestHeaders.remove(key);
        }
    }
    
    /**
     * Set authorization header.
     * @param authorizationHeader
     * @param authorizationType basic | digest.
     */
    public void setAuthorizationInfo(String authorizationHeader, String authorizationType) {
        // A null header leaves any existing Authorization entry in place but still changes the
        // stored type.
        this.authorizationHeader = authorizationHeader;
        this.authorizationType = authorizationType;
        if (authorizationHeader != null) {
            addRequestHeader("Authorization", authorizationHeader);
        }
    }
    
    
    /**
     * 
     * Change the default timeout.
     * @param requestTimeout milliseconds
     */
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }
    
    /**
     * Change the default connect timeout.
     * @param connectTimeout milliseconds.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
    
    /**
     * Set request data. e.g. for PUT and POST methods
     * @param requestData
     */
    public void setRequestData(String requestData, String encoding) {
        this.requestData = requestData;
        this.requestEncoding = encoding;
        if (requestData != null) {
            // Content-Length counts the bytes that are actually sent
            int length = requestData.length();
            try {
                length = (encoding == null ? requestData.getBytes() : requestData.getBytes(encoding)).length;
            } catch (UnsupportedEncodingException e) {
                // unknown encoding: writing the data fails later
            }
            // For example, "é" in UTF-8 is one char but two bytes, so Content-Length is 2.
            addRequestHeader("Content-Length", String.valueOf(length));
        }
    }
    
    /**
     * 
     * @return HTTP response, do not call this method twice.
     * @throws IOException
     */
    public HttpStreamResponse sendRequest() throws IOException {
        // One call sends the request and sends it again at most once: the response to the retry is
        // returned without being checked for 401.
        HttpStreamResponse response = sendRequest0();
        if (response.getCode() == 401 &&
            retryOnUnauhtorized) {
            if (hasUserData()) {
                String wwwAuthenticateHeader = response.getHeaderValue(HEADER_WWW_AUTHENTICATE_KEY);
                if (wwwAuthenticateHeader != null) {
                    String prevAuthorizationType = response.getAuthorizationType();
                    // Rebuilds the header from the challenge. A challenge that starts with neither
                    // "Digest " nor "Basic " leaves the type unchanged, so no retry follows.
                    generateAuthorizationHeader(wwwAuthenticateHeader);
                    // For example, a preemptive "basic" request answered with "Digest realm=..."
                    // switches to "digest" and retries; a second Basic challenge is not retried.
                    if (!authorizationType.equals(prevAuthorizationType)) {
                        // Releases the first response's socket and streams; closed is then cleared
                        // so a later close still releases the retry's resources.
                        internalClose();
                        closed = false;
                        if (isPrintOn()) {
                            print("Retry request. prev("+prevAuthorizationType+") new("+authorizationType+")");
                        }
                        response = sendRequest0();
                    } else if (isPrintOn()) { 
                        print("SKIP retry request. Same authorization types");
                    }
                }
            }
        }
        return response;
    }

    private HttpStreamResponse sendRequest0() throws IOException {
        // The measurement is ended in finally, so a send that fails is closed out too.
        if (Logger.hasMeasurements()) {
            Logger.beginMeasure("HTTPRequest: " + toString());
        }
        try {
            return sendRequestInternal();
        } finally {
            if (Logger.hasMeasurements()) {
                Logger.endMeasure("HTTPRequest: " + toString());
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(" ").append(protocol).append("://");
        sb.append(host).append(':').append(port);
        sb.append(uri);

        return sb.toString();
    }

    private boolean hasUserData() {
        // An empty username means no credentials, but an empty password is accepted.
        return username != null && username.length() > 0 &&
            password != null;
    }

    
    private void internalClose() {
        // Makes repeated calls, such as from sendRequest and from the caller, do nothing after the
        // first.
        if (closed) {
            return;
        }
        closed = true;
        if (isPrintOn()) {
            print("Close");
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

        if (outStream != null) {
            try {
                outStream.close();
            } catch (Exception e) {
            }
            outStream = null;
        }
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception e) {
            }
            inStream = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }
    }

    
    private HttpStreamResponse sendRequestInternal() throws IOException {
        // The protocol must match "http" or "https" exactly; anything else is rejected here, at
        // send time.
        if (protocol.equals(DEFAULT_PROTOCOL)) {
            return sendRequestInternalHTTP();
        }
        if (protocol.equals(HTTPS_PROTOCOL)) {
            return sendRequestInternalHTTPS();
        }
        throw new IllegalArgumentException("Unsupported protocol: " + protocol);
    }
    
    
    /**
     * @return HTTP Response
     * @throws IOException
     */
    private HttpStreamResponse sendRequestInternalHTTP() throws IOException {
        if (isPrintOn()) {
            print("\r\nSending request: " + toString() + " {" + authorizationType + "} retryOnUnauhtorized: "+retryOnUnauhtorized);
        }

        StringBuilder sb = new StringBuilder();
        // For example, "GET /img HTTP/1.1".
        sb.append(method).append(' ').append(uri).append(" HTTP/1.1").append(NEW_LINE);

        // Host comes from the host field, not from requestHeaders.
        sb.append("HOST: ").append(host).append(NEW_LINE);

        Iterator iter = this.requestHeaders.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = (String) this.requestHeaders.get(key);

            if (key == null || key.length() <= 0) {
                continue;
            }
            // Map keys are lowercase, so only the first letter is raised: "content-length" is sent
            // as "Content-length".
            String header = Character.toUpperCase(key.charAt(0)) + key.substring(1, key.length());
            sb.append(header).append(": ").append(value).append(NEW_LINE);
        }

        // The empty line ends the header block.
        sb.append(NEW_LINE);

        // Stored in the field before connecting so that internalClose can release it if the
        // connect fails.
        this.socket = new Socket();
        {
            long t1 = System.currentTimeMillis();
            try {
                if (isPrintOn()) {
                    print("Connecting " + host + ":" + port + " " + uri+" Connect timeout: "+connectTimeout);
                }
                // connectTimeout limits only the TCP connect; setSoTimeout then limits each
                // blocking read.
                socket.connect(new InetSocketAddress(host, port), connectTimeout);
                if (isPrintOn()) {
                    print("Connected " + host + ":" + port + ". Request timeout: "+requestTimeout);
                }
                socket.setSoTimeout(requestTimeout);
                this.outStream = socket.getOutputStream();
                if (isPrintOn()) {
                    print("Request Headers: " + NEW_LINE+ sb);
                }
                // Headers are encoded with the platform default charset.
                this.outStream.write(sb.toString().getBytes());
                outStream.flush();

                if (requestData != null) {
                    if (isPrintOn()) {
                        print("Request data encoding["+requestEncoding+"]: " + NEW_LINE+ requestData);
                    }
                    // Uses the same encoding as setRequestData, so the bytes sent match the
                    // Content-Length announced.
                    this.outStream.write(requestEncoding == null ? requestData.getBytes() : requestData.getBytes(requestEncoding));
                    outStream.flush();
                }
                if (isPrintOn()) {
                    print("Reading response headers: ");
                }
                this.inStream = socket.getInputStream();

                // The first line read is the status line.
                String line = HttpUtil.readLine(inStream);
                if (isPrintOn()) {
                    print(line);
                }
                int responseCode = readResponseCode(line);
                Map headers = readHeaders();

                long exucutionTime = System.currentTimeMillis() - t1;
                // The response keeps the live input stream; readHeaders has already read up to the
                // blank line, so what remains is the body, and the socket stays open until closed.
                HttpStreamResponse response = new HttpStreamResponse(this, responseCode, inStream, headers, exucutionTime);
                response.setAuthorizationInfo(authorizationHeader, authorizationType);
                return response;
            } catch (IOException ex) {
                if (isPrintOn()) {
                    print("Connection failed " + host + ":" + port + ". Reason: "+ex.getMessage());
                }
                // Releases any partly opened resources before passing the exception on.
                internalClose();
                throw ex;
            }
        }
    }
    
    /**
     * @return HTTP Response
     * @throws IOException
     */
    private HttpStreamResponse sendRequestInternalHTTPS() throws IOException {
        {
            long t1 = System.currentTimeMillis();
            // Rebuilt from the normalized fields, so the port is always explicit.
            requestURL = new URL(this.protocol+"://"+host+":"+port+uri);
            this.connection = (HttpURLConnection) requestURL.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(requestTimeout);
            connection.setDoOutput(true);
    
            Iterator iter = this.requestHeaders.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String value = (String) this.requestHeaders.get(key);
    
                if (key == null || key.length() <= 0) {
                    continue;
                }
                String header = Character.toUpperCase(key.charAt(0)) + key.substring(1, key.length());
                  connection.setRequestProperty(header, value);
            }
            if (isPrintOn()) {
                print("Request Headers: " + NEW_LINE+ requestHeaders);
            }
    
            try {
                if (isPrintOn()) {
                    print("Connecting " + requestURL);
                }
                connection.connect();
                if (isPrintOn()) {
                    print("Connected " + requestURL);
                }
    
                if (requestData != null) {
                    if (isPrintOn()) {
                        print("Request data encoding["+requestEncoding+"]: " + NEW_LINE+ requestData);
                    }
                    outStream = connection.getOutputStream();
                    outStream.write(requestEncoding == null ? requestData.getBytes() : requestData.getBytes(requestEncoding));
                    outStream.flush();
                }
                // the body has to be written before the response is read
                int responseCode = connection.getResponseCode();
                if (isPrintOn()) {
                    print("Connected " + requestURL+" Response code: "+responseCode);
                }
                if (isPrintOn()) {
                    print("Reading response headers...");
                }
                Map headers = new HashMap();
                // getHeaderFields includes a null key for the status line, which is skipped below;
                // getHeaderField returns the last value when a name repeats.
                Iterator iter1 = connection.getHeaderFields().keySet().iterator();

                while (iter1.hasNext()) {
                    String key = (String) iter1.next();
                    String value = connection.getHeaderField(key);
                    if (key == null || value == null) {
                        continue;
                    }
                    // Lowercased to match readHeaders, so getHeaderValue lookups work the same on
                    // both paths.
                    String header = key.toLowerCase();
                    headers.put(header, value);
                }
                if (isPrintOn()) {
                     print("Response headers: "+headers);
                }
                // getInputStream throws for error codes, so 4xx and 5xx bodies are read from
                // getErrorStream, which may be null.
                if (responseCode >= 200 && responseCode < 400) {
                      inStream = connection.getInputStream();
                    
                } else {
                    inStream = connection.getErrorStream();
                }

                long exucutionTime = System.currentTimeMillis() - t1;
                HttpStreamResponse response = new HttpStreamResponse(this, responseCode, inStream, headers, exucutionTime);
                response.setAuthorizationInfo(authorizationHeader, authorizationType);
                return response;
            } catch (IOException ex) {
                if (isPrintOn()) {
                    print("Connection failed " + host + ":" + port + ". Reason: "+ex.getMessage());
                }
                // Disconnects and closes the streams before passing the exception on.
                internalClose();
                throw ex;
            }
        }
    }



    /**
     * @return Response headers with lower case keys.
     * @throws IOException
     */
    protected Map readHeaders() throws IOException {
        // Reads until a blank line or the end of the stream. Lines without a colon are ignored,
        // and a repeated name keeps its last value; for example, "WWW-Authenticate: Digest
        // realm=\"x\"" is stored under "www-authenticate".
        Map headers = new HashMap();
        String line = null;
        while((line = HttpUtil.readLine(inStream)) != null && line.length()!=0) {
            if (isPrintOn()) {
                print(line);
            }
            try {
                int index = line.indexOf(":");
                if (index != -1) {
                    String headerKey = line.substring(0, index).trim();
                    String headerValue = line.substring(index+1, line.length()).trim();
                    String header = headerKey.toLowerCase();
                    headers.put(header, headerValue);
                }
            } catch (Exception e) {
            }
        }
        return headers;
    }


    /**
     * @return the closed
     */
    protected boolean isClosed() {
        return closed;
    }

    /**
     * For example, "HTTP/1.1 401 Unauthorized" skips the version and parses 401; a null line means
     * the server closed without replying.
     */
    private int readResponseCode(String line) throws IOException {
        if (line == null) {
            throw new IOException("No response");
        }
        StringTokenizer sTok = new StringTokenizer(line, " ");
        sTok.nextToken();
        return Integer.parseInt(sTok.nextToken());
    }
    
    /**
     * A null challenge means Basic; a "Digest " challenge is answered using the current method and
     * uri; other schemes leave both header and type as they were.
     */
    private void generateAuthorizationHeader(String wwwAuthenticateHeader) {
        if (wwwAuthenticateHeader == null) {
            this.authorizationHeader = HttpSecurityHelper.generateBasicAuthorization(username, password);
            this.authorizationType = "basic";
        } else if (wwwAuthenticateHeader.startsWith("Digest ")) {
            this.authorizationHeader = HttpSecurityHelper.generateDigestAuthorization(username, password, wwwAuthenticateHeader, method, uri);
            this.authorizationType = "digest";
        } else if (wwwAuthenticateHeader.startsWith("Basic ")) {
            this.authorizationHeader = HttpSecurityHelper.generateBasicAuthorization(username, password);
            this.authorizationType = "basic";
        }
        if (authorizationHeader != null) {
            // The key is lowercased, so this replaces any earlier Authorization entry.
            addRequestHeader("Authorization", authorizationHeader);
        }
    }
    
    protected static boolean isDebugOn() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        return Boolean.getBoolean(PROPERTY_DEBUG_ON_KEY);
    }
    protected static void debug(String msg) {
        System.out.println("[HTTP] " + msg);
    }

    protected static boolean isPrintOn() {
        // Checked before every log line, so printing can be turned on or off while running.
        return Boolean.getBoolean(PROPERTY_PRINT_ON_KEY);
    }
    
    protected static void print(String msg) {
        System.out.println(msg);
    }
    
}
