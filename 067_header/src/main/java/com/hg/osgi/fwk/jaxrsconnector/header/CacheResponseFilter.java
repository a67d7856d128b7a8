package com.hg.osgi.fwk.jaxrsconnector.header;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;

public class CacheResponseFilter implements ContainerResponseFilter {

    private final String headerValue;

    /**
     * @return the headerValue
     */
    public String getHeaderValue() {
        return headerValue;
    }

    /**
     * Cache control header value used if no annotation are present on a method
     */
    public static final String NO_CACHE_NO_STORE_HEADER_VALUE = "no-cache, no-store, must-revalidate";

    /**
     * Cache control header value used when ETag cache is enabled
     */
    public static final String NO_CACHE_HEADER_VALUE = "no-cache";

    /**
     * @param headerValue will be set to the Cache-Control header; with NO_CACHE_NO_STORE_HEADER_VALUE the Expires and
     *                    Pragma headers are set as well
     */
    CacheResponseFilter(String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) {
        MultivaluedMap<String, Object> headers = containerResponseContext.getHeaders();

        if (headerValue.equals(NO_CACHE_NO_STORE_HEADER_VALUE)) {
            headers.putSingle("Expires", 0);
            headers.putSingle("Pragma", "no-cache");
        }
        // putSingle replaces any Cache-Control value the resource already set.
        headers.putSingle("Cache-Control", headerValue);
    }
}
