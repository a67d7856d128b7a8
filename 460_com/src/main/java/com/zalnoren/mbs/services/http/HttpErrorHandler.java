package com.zalnoren.mbs.services.http;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Service that writes the error pages of the HTTP service. When one is registered, the HTTP
 * service hands each error response to it instead of writing its own page.
 */
public interface HttpErrorHandler {

    /**
     * Writes the response for an error.
     *
     * @param request the request that failed
     * @param response the response to write
     * @param errorCode the HTTP status code, e.g. 404
     * @param msg the error message, may be null
     * @throws Exception if the page cannot be written; the HTTP service then writes its own
     */
    void handleError(ServletRequest request, ServletResponse response, int errorCode, String msg)
            throws Exception;
}
