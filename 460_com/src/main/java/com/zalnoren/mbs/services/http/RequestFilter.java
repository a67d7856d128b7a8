package com.zalnoren.mbs.services.http;

import java.io.OutputStream;
import java.util.Dictionary;

/**
 * Service that the HTTP service asks before it serves a request. A filter lets the request go on
 * by returning 0, or answers it itself by returning an HTTP status code after filling the
 * response headers and body.
 */
public interface RequestFilter {

    /**
     * @param requestURI the requested URI
     * @param headers the request headers
     * @param requestedServletInitParams the init parameters of the servlet that would serve the
     *            request, or null
     * @param responseHeaders headers to send when the filter answers the request
     * @param responseStream the body to send when the filter answers the request
     * @return 0 to let the request go on, else the status code of the response
     */
    int processRequest(String requestURI, Dictionary headers, Dictionary requestedServletInitParams,
            Dictionary responseHeaders, OutputStream responseStream);
}
