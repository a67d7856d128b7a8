/*
 * Sends one HTTP/1.1 request over a plain socket and parses the status line, headers and body into
 * an HttpResponse. The constructor normalizes host, port and uri through a URL, and the setters
 * fill the request fields before sendRequest is called. sendRequest sends once through
 * sendRequest0. On a 401 with retry enabled and user data present, it builds a new Authorization
 * header from the WWW-Authenticate challenge and resends at most once. Debug output is gated by a
 * system property that is read again at each print site.
 */
package com.zalnoren.mbs.services.cameras.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * simple HTTP client
 */
public class HttpConnection {

    /**
     * Boolean system property; when set to "true", each stage of a request, including headers and
     * bodies, is printed to standard output.
     */
    public static final String PROPERTY_PRINT_ON_KEY = "cameras.http.printOn";
    /**
     * Integer system properties in milliseconds, read once per instance in init; the defaults
     * below apply when a property is absent or cannot be decoded.
     */
    public static final String PROPERTY_CONNECT_TIMEOUT_KEY = "cameras.http.connect.timeout";
    public static final String PROPERTY_REQUEST_TIMEOUT_KEY = "cameras.http.request.timeout";
    
    /**
     * Milliseconds: 30 s for each socket read, 2 s to connect.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 30000;
    public static final int DEFAULT_CONNECT_TIMEOUT = 2000;
    
    public static final String NEW_LINE = "\r\n";
    
    private String host;
    private int port;
    private String username;
    private String password;
    private String uri;
    private String method;
    private String contentType;
    private String requestData;
    private String authorizationHeader;
    private int requestTimeout;
    private int connectTimeout;
    private boolean retryOnUnauhtorized;
    private String authorizationType;
    
    public HttpConnection(String host, int port, String uri) {
    	if (host == null) {
    		throw new IllegalArgumentException("Invalid host");
    	}
    	if (port == -1) {
    		port = 80;
    	}
		try {
	    	StringBuffer sb = new StringBuffer();
	    	sb.append("http://").append(host).append(':').append(port);
	    	if(uri != null && uri.length() > 0) {
	    		sb.append(uri);
	    	}
			init(new URL(sb.toString()));
		} catch (MalformedURLException me) {
			throw new IllegalArgumentException("Invalid URL: " + uri);
		}
	}
    
    /**
     * Specifies should the request be resent on receiving http unhautorized
     * response depending on presence of user name and password.
     * 
     * @param retry
     */
    public void setRetryOnUnauthorized(boolean retry) {
    	this.retryOnUnauhtorized = retry;
    }
    
    public void setMethod(String method) {
    	this.method = method;
    }
    
    public void setContentType(String contentType) {
    	this.contentType = contentType;
    }
    
    public void setAuthorizationInfo(String authorizationHeader, String authorizationType) {
    	this.authorizationHeader = authorizationHeader;
    	this.authorizationType = authorizationType;
    }
    
    public String getAuthorizationHeader() {
    	return authorizationHeader;
    }
    
    public String getAuthorizationType() {
    	return authorizationType;
    }
    
    public void setRequestTimeout(int requestTimeout) {
    	this.requestTimeout = requestTimeout;
    }
    
    public void setConnectTimeout(int connectTimeout) {
    	this.connectTimeout = connectTimeout;
    }
    
    /**
     * When the credentials are usable, a Basic header is built at once, so the first request
     * already carries it. Otherwise any earlier header is left in place.
     */
    public void setUserData(String username, String password) {
    	this.username = username;
    	this.password = password;
    	if(hasUserData()) {
    		generateAuthorizationHeader(null);
    	}
    }
    
    /**
     * Null maps to "/", but an empty string is kept as is, unlike in init.
     */
    public void setURI(String uri) {
    	if(uri == null) {
    		uri = "/";
    	}
    	this.uri = uri;
    }
    
    public void setRequestData(String requestData) {
    	this.requestData = requestData;
    }
    
    /**
     * An empty password is accepted, but an empty username is not.
     */
    public boolean hasUserData() {
    	return username != null && username.length() > 0 && password != null;
    }
    
    public String getUsername() {
    	return username;
    }
    
    public String getPassword() {
    	return password;
    }
    
	public HttpResponse sendRequest() throws IOException {
    	HttpResponse response = sendRequest0();
    	// Only a 401 triggers the single retry; every other code is returned as received.
    	if(response.getCode() == 401 && retryOnUnauhtorized && hasUserData()) {
    		String wwwAuthenticateHeader = 
    			response.getHeaderValue(HttpResponse.HEADER_WWW_AUTHENTICATE_KEY);
    		if(wwwAuthenticateHeader != null) {
    			// The response records the type used for the first send. Resending is skipped when
    			// the challenge yields the same type, and also when it names a scheme other than
    			// Digest or Basic, because generateAuthorizationHeader then leaves the type
    			// unchanged.
    			String prevAuthorizationType = response.getAuthorizationType();
    			generateAuthorizationHeader(wwwAuthenticateHeader);
    			if(!authorizationType.equals(prevAuthorizationType)) {
    		    	if(isPrintOn()) {
    		    		print("Retry request. prev(" + prevAuthorizationType + ") new(" + authorizationType + ")");
    		    	}
    		    	//retry
    		    	response = sendRequest0();
    			} else {
        	    	if(isPrintOn()) {
        	    		print("SKIP retry request. Same authorization types");
        	    	}
    			}
    		}
    	}
    	return response;
    }
    
    /**
     * Used in debug output. The port is always present because init replaces -1 with 80.
     */
    @Override
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	sb.append(method).append(" http://");
    	sb.append(host).append(':').append(port);
    	sb.append(uri);
    	return sb.toString();
    }
    
    /**
     * getFile keeps any query string; an empty path becomes "/", since the request line needs a
     * target.
     */
    private void init(URL url) {
    	this.host = url.getHost();
    	this.port = url.getPort();
    	this.port = (port == -1) ? 80 : port;
    	this.uri = url.getFile();
    	this.uri = (uri == null || uri.length() == 0) ? "/" : uri;
    	this.method = "GET";
    	this.contentType = null;
    	this.connectTimeout = Integer.getInteger(PROPERTY_CONNECT_TIMEOUT_KEY, DEFAULT_CONNECT_TIMEOUT);
    	this.requestTimeout = Integer.getInteger(PROPERTY_REQUEST_TIMEOUT_KEY, DEFAULT_REQUEST_TIMEOUT);
    	this.retryOnUnauhtorized = false;
    }
    
	/**
	 * Builds the request head by hand. Every header ends in CRLF and a blank line ends the head.
	 * Content-Length counts bytes with the same getBytes call used to write the body, so the two
	 * agree.
	 */
	private HttpResponse sendRequest0() throws IOException {
    	if(isPrintOn()) {
    		print("Sending request: " + toString() + " {" + authorizationType + "} retryOnUnauhtorized: " + retryOnUnauhtorized);
    	}
    	StringBuffer sb = new StringBuffer(50);
    	sb.append(method).append(' ').append(uri).append(" HTTP/1.1").append(NEW_LINE);
    	// Only the host name is sent, with no port.
    	sb.append("HOST: ").append(host).append(NEW_LINE);
		if (authorizationHeader != null) {
			sb.append("Authorization: ").append(authorizationHeader).append(NEW_LINE);
		}
		sb.append("Accept: */*").append(NEW_LINE);
		if(contentType != null) {
			sb.append("Content-Type: ").append(contentType).append(NEW_LINE);
		}
		if(requestData != null) {
			sb.append("Content-Length: ").append(requestData.getBytes().length).append(NEW_LINE); 
		}
		// Closing the connection lets the response body be read to end of stream, with no
		// Content-Length parsing; a chunked body is still decoded.
		sb.append("Connection: Close").append(NEW_LINE);
		sb.append(NEW_LINE);
		// Each call opens a fresh socket, which is closed in the finally block.
		Socket s = new Socket();
		long t1 = System.currentTimeMillis();
		try {
	    	if(isPrintOn()) {
	    		print("Connecting " + host + ":" + port + ". Connect timeout: " + connectTimeout);
	    	}
			s.connect(new InetSocketAddress(host, port), connectTimeout);
	    	if(isPrintOn()) {
	    		print("Connected " + host + ":" + port + ". Request timeout: " + requestTimeout);
	    	}
			// SO_TIMEOUT limits each single read, not the whole exchange, so a server that keeps
			// sending data can take longer in total.
			s.setSoTimeout(requestTimeout);
			OutputStream os = s.getOutputStream();
	    	if(isPrintOn()) {
	    		// keep the credentials out of the log
	    		String headersLog = sb.toString();
	    		if (authorizationHeader != null && authorizationHeader.length() > 0) {
	    			headersLog = headersLog.replace(authorizationHeader, "***");
	    		}
				print("Request Headers: " + NEW_LINE + headersLog);
	    	}
			os.write(sb.toString().getBytes());
			os.flush();
			if(requestData != null) {
		    	if(isPrintOn()) {
		    		print("Request Data: " + NEW_LINE + requestData);
		    	}
				os.write(requestData.getBytes());
				os.flush();
			}
	    	if(isPrintOn()) {
				print("Reading response: ");
	    	}
			// The response is decoded as UTF-8 whatever Content-Type says.
			BufferedReader in = new BufferedReader(
					new InputStreamReader(s.getInputStream(), "UTF-8"));
			int responseCode = readResponseCode(in);
			Map headers = new HashMap();
	    	if(isPrintOn()) {
				print("Response Headers: ");
	    	}
			String line;
			// Stops at the blank line or at end of stream. Keys are lower-cased to match
			// HttpResponse.getHeaderValue, and a repeated header keeps its last value.
			while((line = in.readLine()) != null && line.length() != 0) {
				if(isPrintOn()) {
					print(line);
				}
				try {
			        int index = line.indexOf(':');
			        if(index != -1) {
			            String headerKey = line.substring(0, index).trim();
			            String headerValue = line.substring(index + 1, line.length()).trim();
			            headers.put(headerKey.toLowerCase(), headerValue);
			        }
				} catch (Exception e) {
					//skip
				}
			}
			String transferEncoding = (String) headers.get("transfer-encoding");
			boolean chunked = transferEncoding != null && transferEncoding.toLowerCase().indexOf("chunked") != -1;
			StringBuffer data = new StringBuffer(chunked ? readChunkedBody(in) : "");
			// A non-chunked body is read line by line, so line ends become CRLF and the final one
			// is dropped; "a\nb\n" becomes "a\r\nb".
			line = chunked ? null : in.readLine();
			if(line != null) {
				data.append(line);
				while ((line = in.readLine()) != null) {
					data.append(NEW_LINE).append(line);
				}
			}
			String responseData = data.toString();
			if(isPrintOn()) {
		    	print("Response Code: " + responseCode + NEW_LINE + " ResponseData:" + NEW_LINE + responseData);
			}
			// The measured time includes connecting and reading the whole body.
			long exucutionTime = System.currentTimeMillis() - t1;
	    	HttpResponse response = new HttpResponse(responseCode, responseData, headers, exucutionTime);
	    	response.setAuthorizationInfo(authorizationHeader, authorizationType);
			return response;
		} catch (IOException ex) {
	    	if(isPrintOn()) {
	    		print("Connection failed " + host + ":" + port + ". Reason: " + ex.getMessage());
	    	}
			// Rethrown after logging; the finally block still closes the socket.
			throw ex;
		} finally {
	    	if(isPrintOn()) {
	    		print("Request time: " + (System.currentTimeMillis() - t1) + " mils");
	    	}
			try {
				s.close();
			} catch (Exception e) {
				//ignore
			}
		}
	}
	
	/**
	 * Each size line is hex, any extension after ';' is dropped and blank lines are skipped. For
	 * example "1a" means 26 bytes. Size 0 ends the body and the trailers are discarded.
	 */
	private String readChunkedBody(BufferedReader in) throws IOException {
		StringBuffer data = new StringBuffer();
		String line;
		while((line = in.readLine()) != null) {
			int ext = line.indexOf(';');
			String sizeStr = (ext != -1 ? line.substring(0, ext) : line).trim();
			if(sizeStr.length() == 0) {
				continue;
			}
			int size = Integer.parseInt(sizeStr, 16);
			if(size == 0) {
				// skip trailers up to the final empty line
				while((line = in.readLine()) != null && line.length() != 0) {
				}
				break;
			}
			int c;
			// chunk sizes count UTF-8 bytes, the reader yields chars
			while(size > 0 && (c = in.read()) != -1) {
				char ch = (char) c;
				data.append(ch);
				// Estimates the UTF-8 length of each char: ASCII counts 1 and up to U+07FF counts
				// 2, so 'é' counts 2. Each surrogate half counts 2, so a pair counts 4; everything
				// else counts 3.
				size -= ch < 0x80 ? 1 : ch < 0x800 ? 2 : (ch >= 0xD800 && ch <= 0xDFFF) ? 2 : 3;
			}
			// CRLF after the chunk data
			in.readLine();
		}
		return data.toString();
	}
	
	/**
	 * For "HTTP/1.1 401 Unauthorized" the second token gives 401. A line with one token throws
	 * NoSuchElementException, and a non-numeric code throws NumberFormatException.
	 */
	private int readResponseCode(BufferedReader in) throws IOException {
		String line = in.readLine();
		if(line == null) {
			throw new IOException("No response");
		}
		StringTokenizer sTok = new StringTokenizer(line, " ");
		sTok.nextToken();
		return Integer.parseInt(sTok.nextToken());
	}
 
	/**
	 * Null builds Basic from the stored credentials. Digest uses the current method and uri, which
	 * must already be set; sendRequest passes it the values of the failed request. Other schemes
	 * leave both fields unchanged.
	 */
	private void generateAuthorizationHeader(String wwwAuthenticateHeader) {
    	if(wwwAuthenticateHeader == null) {
			authorizationHeader = HttpSecurityHelper.generateBasicAuthorization(username, password);
			authorizationType = "basic";
		} else if (wwwAuthenticateHeader.startsWith("Digest ")) {
			authorizationHeader = HttpSecurityHelper.generateDigestAuthorization(
					username, password, wwwAuthenticateHeader, method, uri);
			authorizationType = "digest";
		} else if (wwwAuthenticateHeader.startsWith("Basic ")) {
			authorizationHeader = HttpSecurityHelper.generateBasicAuthorization(username, password);
			authorizationType = "basic";
		}    	
	}
    
    /********************** debug ************************/

    private static boolean isPrintOn() {
    	// Boolean.getBoolean is true only when the property equals "true", ignoring case.
    	return Boolean.getBoolean(PROPERTY_PRINT_ON_KEY);
    }
    
    private static void print(String msg) {
    	System.out.println(msg);
    }
}
