/*
 * Holds the outcome of one HTTP exchange. The status code, body text, header map and elapsed time
 * are fixed when the object is constructed. The authorization header and scheme that produced the
 * response are attached later through setAuthorizationInfo, and stay null until that is called.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

import java.util.Map;

public class HttpResponse {
    /**
     * getHeaderValue passes its key straight to the map, so whether this lowercase key matches
     * depends on how the supplied map stores its keys.
     */
    public static final String HEADER_WWW_AUTHENTICATE_KEY = "www-authenticate";

    private int responseCode;
    private String responseData;
    /**
     * Raw map whose values are cast to String on lookup, so a non-String value makes
     * getHeaderValue throw ClassCastException.
     */
    private Map headers;
    private String authorizationHeader;
    private String authorizationType;
    private long executionTime;

    /**
     *
     * @param responseCode
     * @param responseData
     * @param headers
     * @param executionTime
     */
    public HttpResponse(int responseCode, String responseData, Map headers,
                        long executionTime) {
        this.responseCode = responseCode;
        this.responseData = responseData;
        this.headers = headers;
        this.executionTime = executionTime;
    }

    /**
     *
     * @return responseCode
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     *
     * @return responseData
     */
    public String getResponseData() {
        return responseData;
    }

    /**
     *
     * @param key
     * @return headerValue
     */
    public String getHeaderValue(String key) {
        // A response built with null headers answers null for every key instead of throwing.
        if (headers == null)
            return null;
        return (String) headers.get(key);
    }

    /**
     *
     * @return Map of headers
     */
    public Map getHeaders() {
        return this.headers;
    }

    /**
     * Sets Authorization info sent to generate this response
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
     * @return exectionTime in mills
     */
    public long getExecutionTime() {
        return executionTime;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Status, scheme and time share one line, with the body after the separator; the scheme
        // prints as null if setAuthorizationInfo was never called.
        return "code: " + responseCode + " authroization: " + authorizationType
                + " time: " + executionTime + HttpConnection.NEW_LINE
                + responseData;
    }
}
