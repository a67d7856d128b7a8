package com.ge.dspmicro.httpclient.api;

/**
 * The outcome of a synchronous HTTP request: status code, reason phrase and the body read as text.
 */
public class HttpResponseWrapper {

    /**
     * All fields are final, so a wrapper never changes after it is built.
     */
    private final int statusCode;
    private final String reasonPhrase;
    private final String content;

    /**
     * @param statusCode HTTP status code
     * @param reasonPhrase HTTP reason phrase
     * @param content response body as text, or null when there was none
     */
    public HttpResponseWrapper(int statusCode, String reasonPhrase, String content) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        // Content is null when the response had no entity; callers check before reading it.
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getContent() {
        return content;
    }
}
