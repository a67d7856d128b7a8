/*
 * Holds an HTTP status code and the response text; content stays null when only the code is given.
 */
package com.hg.osgi.fwk.utils.http;

/**
 * Response object of the HTTP request.
 *
 */
public class HttpResponseData {
    private int responseCode;
    private String content;

    public HttpResponseData(int responseCode) {
        this.responseCode = responseCode;
    }

    public HttpResponseData(int responseCode, String content) {
        this(responseCode);
        this.content = content;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getData() {
        return content;
    }
}
