package com.hg.osgi.fwk.jaxrsconnector.header;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ETagCache annotation to add to an http service method.
 * Appropriate Cache-Control headers will be generated in response.
 * If a If-None-Match header is present in a GET request and its value matches the calculated ETag of the method, an
 * HTTP Response with code: 304 Not modified will be returned;
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ETagCache {
    // See method interceptor : ETagCacheRequestFilter & ETagCacheResponseFilter
}
