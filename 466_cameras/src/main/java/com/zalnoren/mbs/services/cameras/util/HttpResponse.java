package com.zalnoren.mbs.services.cameras.util;

import java.util.Map;

/**
 * Utility class for working with HTTP responses
 */
public class HttpResponse {

	/**
	 * Lowercase because HttpConnection stores header names in lower case.
	 */
	public static final String HEADER_WWW_AUTHENTICATE_KEY = "www-authenticate";
	
	private final int responseCode;
	private final String responseData;
	private final Map headers;
	private String authorizationHeader;
	private String authorizationType;
	private final long executionTime;
	
	public HttpResponse(int responseCode, String responseData, 
			Map headers, long executionTime) {
		this.responseCode = responseCode;
		this.responseData = responseData;
		this.headers = headers;
		this.executionTime = executionTime;
	}
	
	public int getCode() {
		return responseCode;
	}
	
	public String getContentAsString() {
		return responseData;
	}
    
    /**
     * Gets the corresponding to the header value of the given header key or null if such doesn't exist.
     * 
     * @param key the specified header key
     * @return the corresponding header value
     */
    public String getHeaderValue(String key) {
        if (headers == null) {
            return null;
        }
        if (key == null) {
            return null;
        }
        // The key is lowercased to match the lowercased names stored by HttpConnection, making
        // lookup case-insensitive.
        return (String)headers.get(key.toLowerCase());
    }
    
    public Map getHeaders() {
    	return headers;
    }
    
    /**
     * Records the authorization used for the request, which sendRequest compares against a new
     * challenge to decide whether a retry is worthwhile.
     */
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
	
    /**
     * Milliseconds from before the connect until the response was fully read.
     */
    public long getExecutionTime() {
    	return executionTime;
    }
    
    @Override
    public String toString() {
    	return "code: " + responseCode + " authroization: " + 
    		authorizationType + " time: " + executionTime + "\r\n" + responseData;
    }
}
