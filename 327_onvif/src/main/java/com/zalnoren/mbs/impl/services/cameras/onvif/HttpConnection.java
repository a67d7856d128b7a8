/*
 * Sends one HTTP/1.1 request over a raw socket and reads the status, headers and body back as an
 * HttpResponse, retrying once with Basic or Digest credentials after a 401. Callers set the
 * method, URI, content type, body, credentials and timeouts on one instance and then call
 * sendRequest. The request text is built from the fields when it is sent, so every setter must run
 * before the call. sendRequest0 does the socket work: it writes the header block and body, then
 * parses the reply with readHeaderLine, readResponseCode and either readChunkedContent or
 * readContent. Logging goes through the static printWriter and a system property, which all
 * instances share.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

// Simple Http connection implementation
// preemptive authorization
public class HttpConnection {
    /**
     * Read with Boolean.getBoolean on every check; when it is "true", log messages also go to
     * standard output.
     */
    public static final String PROPERTY_PRINT_ON_KEY = "cameras.http.printOn";
    /**
     * Integer system properties, in milliseconds, read in init; when set, they replace the
     * defaults below for each new instance.
     */
    public static final String PROPERTY_CONNECT_TIMEOUT_KEY = "cameras.http.connect.timeout";
    public static final String PROPERTY_REQUEST_TIMEOUT_KEY = "cameras.http.request.timeout";

    public static final int DEFAULT_REQUEST_TIMEOUT = 40000; // 40 secs
    public static final int DEFAULT_CONNECT_TIMEOUT = 5000; // 5 secs
    /**
     * Ends the request line and every header; a second NEW_LINE after the last header ends the
     * header block.
     */
    public static final String NEW_LINE = "\r\n";

    /**
     * Taken from the parsed URL in init; port is never left at -1, because that "no port" value is
     * replaced by 80.
     */
    private String host;
    private int port;

    private String username;
    private String password;

    /**
     * Request target written after the method: the URL's file part, path plus query, or "/" when
     * that is empty.
     */
    private String uri;
    private String method;
    private String contentType;
    /**
     * Optional body; when it is non-null, its byte length is sent as Content-Length and its bytes
     * follow the headers.
     */
    private String requestData;

    /**
     * Sent as the Authorization header on every request while it is non-null; set by
     * setAuthorizationInfo or rebuilt on the 401 retry path.
     */
    private String authorizationHeader;
    private int requestTimeout;
    private int connectTimeout;
    /**
     * Off after init; when it is on, a 401 can cause one retry with generated credentials.
     */
    private boolean retryOnUnauhtorized;
    /**
     * Scheme label ("basic" or "digest" when generated here), copied into each HttpResponse so
     * sendRequest can tell whether credentials were already sent.
     */
    private String authorizationType;

    /**
     * Static, so one writer receives the log of every instance; a non-null writer also turns
     * logging on through isPrintOn.
     */
    public static PrintWriter printWriter = null;

    /**
     *
     * @param host
     * @param port
     * @param uri
     */
    public HttpConnection(String host, int port, String uri) {
        // Without this check, StringBuilder would write the text "null" as the host.
        if (host == null)
            throw new IllegalArgumentException("Invalid host");

        // -1 is the "no port" convention that URL.getPort also uses; init applies the same rule
        // for the other constructor.
        if (port == -1)
            port = 80;

        try {
        	StringBuilder sb = new StringBuilder();
            sb.append("http://").append(host).append(":").append(port);

            if ((uri != null) && (uri.length() > 0))
                sb.append(uri);

            // Parsing the assembled text with URL validates it; init then reads host, port and
            // path back out of it.
            init(new URL(sb.toString()));
        } catch (MalformedURLException me) {
            throw new IllegalArgumentException(me.getMessage());
        }
    }

    /**
     *
     * @param url
     */
    public HttpConnection(String url) {
        // The scheme is never checked; requests always go out as plain HTTP over a socket to the
        // parsed host and port.
        try {
            init(new URL(url));
        } catch (MalformedURLException me) {
            throw new IllegalArgumentException("Invalid URL: " + url);
        }
    }

    /**
     * Set retry on unauthorized
     *
     * @param retry
     */
    public void setRetryOnUnauthorized(boolean retry) {
        this.retryOnUnauhtorized = retry;
    }

    /**
     * Set HTTP request method
     *
     * @param method
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Set content type
     *
     * @param contentType
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Set preemptive Authorization header
     *
     * @param authorizationHeader
     * @param authorizationType
     */
    public void setAuthorizationInfo(String authorizationHeader,
                                     String authorizationType) {
        this.authorizationHeader = authorizationHeader;
        this.authorizationType = authorizationType;
    }

    /**
     *
     * @return authorizationHeader
     */
    public String getAuthorizationHeader() {
        return authorizationHeader;
    }

    /**
     *
     * @return authorizationType
     */
    public String getAuthorizationType() {
        return authorizationType;
    }

    /**
     *
     * @param requestTimeout in milliseconds
     */
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /**
     *
     * @param connectTimeout in milliseconds
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     *
     * @param username
     *            login
     * @param password
     */
    public void setUserData(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Set HTTP request URI
     *
     * @param uri
     */
    public void setURI(String uri) {
        if (uri == null)
            uri = "/";

        this.uri = uri;
    }

    /**
     *
     * @return HTTP request URI
     */
    public String getURI() {
        return this.uri;
    }

    /**
     * @param requestData
     */
    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    /**
     *
     * @return true if login and password are set
     */
    public boolean hasUserData() {
        // An empty password counts as set, but the username must be non-empty.
        return (username != null) && (username.length() > 0)
                && (password != null);
    }

    /**
     *
     * @return username
     */
    public String getUsername() {
        return username;
    }

    /**
     *
     * @return password
     */
    public String getPassword() {
        return password;
    }

    /**
     *
     * @return HttpResponse
     * @throws Exception
     */
    public HttpResponse sendRequest() throws Exception {
        // The first attempt uses whatever Authorization header is already set, which may be none.
        HttpResponse response = this.sendRequest0();

        if (response.getResponseCode() == 401 && retryOnUnauhtorized && hasUserData()) {
            String wwwAuthenticateHeader = response
                    .getHeaderValue(HttpResponse.HEADER_WWW_AUTHENTICATE_KEY);

            if (wwwAuthenticateHeader != null) {
                // The response records the scheme in force when it was sent, so a non-null type
                // means credentials were already rejected; this also limits the request to one
                // retry.
                String prevAuthorizationType = response.getAuthorizationType();

                if (prevAuthorizationType == null) {
                    // Updates this instance's authorizationHeader and authorizationType, so the
                    // new credentials stay in use for later calls on this object.
                    generateAuthorizationHeader(wwwAuthenticateHeader);

                    if (isPrintOn())
                        print("Retry request");

                    response = this.sendRequest0();
                }
            }
        }

        return response;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Used only in logs; it shows the method, host, port and URI, but no credentials or body.
        StringBuilder sb = new StringBuilder();

        sb.append(method).append(" ").append("http://");
        sb.append(host).append(":").append(port);

        sb.append(uri);
        return sb.toString();
    }

    /*
     * Init connection
     */
    private void init(URL url) {
        // Resets the method to GET, clears the content type and turns retry off; with no
        // properties set, connectTimeout is 5000 and requestTimeout 40000 ms.
        this.host = url.getHost();

        this.port = url.getPort();
        if (port == -1)
            port = 80;

        this.uri = url.getFile();
        if ((this.uri == null) || (this.uri.length() == 0))
            this.uri = "/";

        this.method = "GET";
        this.contentType = null;
        this.connectTimeout = Integer.getInteger(
                PROPERTY_CONNECT_TIMEOUT_KEY, DEFAULT_CONNECT_TIMEOUT)
                .intValue();
        this.requestTimeout = Integer.getInteger(
                PROPERTY_REQUEST_TIMEOUT_KEY, DEFAULT_REQUEST_TIMEOUT)
                .intValue();
        this.retryOnUnauhtorized = false;
    }

    /*
     * Open connection an send request
     */
    private HttpResponse sendRequest0() throws Exception {
        // Opens one socket per call; the Connection: Close header and the finally block mean
        // nothing is reused between calls.
        if (isPrintOn()) {
            print("Sending request: " + toString() + " {" + authorizationType
                    + "} retryOnUnauhtorized: " + retryOnUnauhtorized);
        }

        StringBuilder sb = new StringBuilder();

        // Request line, for example "GET /onvif/device_service HTTP/1.1"; the Host header that
        // follows carries no port.
        sb.append(method).append(" ").append(uri).append(" HTTP/1.1").append(
                NEW_LINE);
        sb.append("HOST: ").append(host).append(NEW_LINE);

        if (authorizationHeader != null) {
            sb.append("Authorization: ").append(authorizationHeader).append(
            		NEW_LINE);
        }

        sb.append("Accept: */*").append(NEW_LINE);

        if (contentType != null)
            sb.append("Content-Type: ").append(contentType).append(NEW_LINE);

        if (requestData != null) {
            // length in bytes, as written to the stream below
            sb.append("Content-Length: ").append(requestData.getBytes().length).append(
                    NEW_LINE);
        }
        // Because the server closes the connection, readContent can treat end of stream as the end
        // of the body when no Content-Length comes back.
        sb.append("Connection: Close").append(NEW_LINE);
        sb.append(NEW_LINE);

        // Created unconnected so that connect can take its own timeout, separate from the read
        // timeout set afterwards.
        Socket s = new Socket();

        OutputStream os = null;
        InputStream is = null;
        // Start time for the whole exchange: connect, send and read; it becomes the execution time
        // stored in the response.
        long t1 = System.currentTimeMillis();
        try {
            if (isPrintOn()) {
                print("Connecting " + host + ":" + port + ". Connect timeout: "
                        + connectTimeout);
            }

            // If the connect timeout passes, the exception reaches the catch below, is logged
            // there and is thrown on.
            s.connect(new InetSocketAddress(host, port), connectTimeout);

            if (isPrintOn()) {
                print("Connected " + host + ":" + port
                        + ". Request timeout: " + requestTimeout);
            }
            // Each later read waits at most requestTimeout ms for data.
            s.setSoTimeout(requestTimeout);

            os = s.getOutputStream();

            if (isPrintOn()) {
                // keep credentials out of the log
                String logHeaders = sb.toString();
                if (authorizationHeader != null && authorizationHeader.length() > 0) {
                    // Masks every occurrence of the header value but leaves the "Authorization:"
                    // name visible.
                    logHeaders = logHeaders.replace(authorizationHeader, "****");
                }
                print("Request Headers: " + NEW_LINE + logHeaders);
            }

            // Headers and body are written separately, both in the platform default charset that
            // the Content-Length above was computed with.
            os.write(sb.toString().getBytes());
            os.flush();

            if (requestData != null) {
                if (isPrintOn()) {
                    print("Request Data: " + NEW_LINE + requestData);
                }

                os.write(requestData.getBytes());
                os.flush();
            }

            if (isPrintOn()) {
                print("Reading response: ");
            }

            is = s.getInputStream();

            // Status line; if reading fails this is null, and readResponseCode turns that into an
            // IOException.
            String line = readHeaderLine(is);

            int responseCode = readResponseCode(line);

            // -1 means no usable Content-Length was seen; readContent then caps the body at 100
            // KB.
            int contentLength = -1;
            // Keys are lowercased so lookups such as "transfer-encoding" ignore the server's case;
            // a repeated header keeps only its last value.
            Map headers = new HashMap();

            if (isPrintOn()) {
                print("Response Headers: ");
            }

            // readHeaderLine returns an empty line both for the blank line that ends the headers
            // and at end of stream, so either one stops this loop.
            while ((line = readHeaderLine(is)) != null) {
                if (line.length() == 0) // end of header (HTTP)
                    break;

                if (isPrintOn()) {
                    print(line);
                }

                try {
                    // Splits at the first colon, so a value that contains colons stays whole;
                    // lines without a colon are skipped.
                    int index = line.indexOf(":");
                    if (index != -1) {
                        String headerKey = line.substring(0, index).trim();
                        String headerValue = line.substring(index + 1,
                                line.length()).trim();

                        headers.put(headerKey.toLowerCase(), headerValue);

                        if (headerKey.equalsIgnoreCase("Content-Length")) {
                            try {
                                // A non-numeric value leaves contentLength as it was, which is -1
                                // unless an earlier Content-Length parsed.
                                contentLength = Integer.parseInt(headerValue);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                } // exception when header could not be parsed
            }

            String transferEncoding = (String) headers.get("transfer-encoding");
            // Chunked encoding takes precedence over Content-Length; "gzip, chunked" also matches
            // because this is a substring test.
            String responseData = (transferEncoding != null
                    && transferEncoding.toLowerCase().indexOf("chunked") != -1)
                    ? readChunkedContent(is) : readContent(is, contentLength);
            if (isPrintOn()) {
                print("Response Code: " + responseCode + NEW_LINE
                        + " ResponseData:" + NEW_LINE + responseData);
            }

            long exucutionTime = System.currentTimeMillis() - t1;

            HttpResponse response = new HttpResponse(responseCode,
                    responseData, headers, exucutionTime);
            // Recording the scheme used for this attempt lets sendRequest decide whether a retry
            // is still allowed.
            response.setAuthorizationInfo(authorizationHeader,
                    authorizationType);

            return response;

        } catch (Exception ex) {
            if (isPrintOn()) {
                print("Connection failed " + host + ":" + port + ". Reason: "
                        + ex.getMessage());
            }
            throw ex;
        } finally {
            if (isPrintOn()) {
                print("Request time: " + (System.currentTimeMillis() - t1)
                        + " mils");
            }

            // Each close is tried and its failure ignored on its own, so a failing stream close
            // never skips closing the socket.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

    /*
     * Generate Authorization field
     */
    private void generateAuthorizationHeader(String wwwAuthenticateHeader) {
        // Picks the scheme from the start of the challenge; when the challenge starts with neither
        // "Digest " nor "Basic ", both fields keep their old values.
        if (wwwAuthenticateHeader == null) {
            // Try with Basic
            this.authorizationHeader = HttpSecurityHelper
                    .generateBasicAuthorization(username, password);
            this.authorizationType = "basic";
        } else if (wwwAuthenticateHeader.startsWith("Digest ")) {
            // The digest response covers the current method and uri, so both must match the
            // request being retried.
            this.authorizationHeader = HttpSecurityHelper
                    .generateDigestAuthorization(username, password,
                            wwwAuthenticateHeader, method, uri);
            this.authorizationType = "digest";
        } else if (wwwAuthenticateHeader.startsWith("Basic ")) {
            this.authorizationHeader = HttpSecurityHelper
                    .generateBasicAuthorization(username, password);
            this.authorizationType = "basic";
        }
    }

    private static boolean isPrintOn() {
        // Callers check this before building log strings, which avoids that work when logging is
        // off.
        return printWriter != null || Boolean.getBoolean(PROPERTY_PRINT_ON_KEY);
    }

    private static void print(String msg) {
        // Standard output and the writer are separate targets; an exception from the writer is
        // ignored.
        if (Boolean.getBoolean(PROPERTY_PRINT_ON_KEY)) {
            System.out.println(msg);
        }

        if (printWriter != null) {
            try {
                printWriter.println(msg);
            } catch (Exception e) {
            }
        }
    }

    public static void setPrintWriter(PrintWriter _printWriter) {
        printWriter = _printWriter;
    }

    /**
     * Reads one byte at a time and casts each to char. Stops at LF or CRLF and leaves out the
     * terminator. At end of stream it returns what was read, which may be empty, and it returns
     * null only when a read throws, for example on a timeout.
     */
    private static String readHeaderLine(InputStream in) {
        StringBuilder currentLine = new StringBuilder();
        try {
            int byteRead;

            while ((byteRead = in.read()) != -1) {
                switch (byteRead) {
                    case '\n' :
                        return currentLine.toString();

                    case '\r' :
                        int next = in.read();
                        if (next == '\n') {
                            return currentLine.toString();
                        }
                    default :

                }
                currentLine.append((char) byteRead);
            }
            return currentLine.toString();
        } catch (Exception e) {
            return null; // null - end of stream
        }
    }

    /*
     * Read response code
     */
    private static int readResponseCode(String line) throws IOException {
        // Takes the second space-separated token, so "HTTP/1.1 401 Unauthorized" gives 401; a line
        // with one token or a non-numeric code throws and fails the request.
        if (line == null) {
            throw new IOException("No response");
        }
        StringTokenizer sTok = new StringTokenizer(line, " ");
        // something like HTTP/1.0
        sTok.nextToken(); // loose'em
        return Integer.parseInt(sTok.nextToken());
    }

    /*
     * Read chunked content until the last chunk or end of stream
     */
    private static String readChunkedContent(InputStream in) throws IOException {
        // Each chunk starts with a hex size line that may carry ";" extensions: "1a;x=y" means 26
        // bytes. A zero or blank size ends the body, and trailer lines are left unread.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buff[] = new byte[512];
        String line;
        while ((line = readHeaderLine(in)) != null) {
            int semi = line.indexOf(';');
            String sizeStr = (semi != -1 ? line.substring(0, semi) : line).trim();
            if (sizeStr.length() == 0)
                break;
            int remaining = Integer.parseInt(sizeStr, 16);
            if (remaining <= 0)
                break;
            while (remaining > 0) {
                // Never asks for more than the chunk's remaining bytes, so the next size line is
                // never read as data; an early end of stream returns what has been collected.
                int read = in.read(buff, 0, Math.min(buff.length, remaining));
                if (read <= 0)
                    return new String(out.toByteArray(), "UTF-8");
                out.write(buff, 0, read);
                remaining -= read;
            }
            // Consumes the line end that follows each chunk's data, before the next size line.
            readHeaderLine(in); // line end after chunk data
        }
        // All chunks are joined first and decoded once as UTF-8, so a multi-byte character split
        // across two chunks still decodes correctly.
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Read the content and give up after 100 KB or if remaining
     * content length bytes have been read, whichever comes first
     */
    private static String readContent(InputStream in, int dataLength)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // A positive Content-Length sets the limit; 0 and -1 both fall back to 100 * 1024 = 102400
        // bytes, and with Connection: Close the end of the stream usually comes first.
        int maxLength = dataLength > 0 ? dataLength : 100 * 1024;
        int buffSize = 512;
        int total = 0;
        byte buff[] = new byte[buffSize];
        int available = buffSize;
        int read;
        try {
            while (total < maxLength) {
                // Each read asks for up to 512 bytes; the loop stops at end of stream or once
                // total reaches maxLength.
                read = in.read(buff, 0, available);
                if (read <= 0) {
                    break;
                }

                out.write(buff, 0, read);

                total += read;
            }
        } finally {
            try {
                out.flush();
                out.close(); // just close
            } catch (IOException e) {
            }
        }
        // Always decoded as UTF-8, whatever charset the Content-Type names.
        return new String(out.toByteArray(), "UTF-8");
    }
}
