package com.hg.osgi.fwk.jaxrsconnector.header;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CacheControlHeader annotation to add to an http service method.
 * The value string will be put in the response header as the value of the cache control header.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CacheControlHeader {

    /**
     * @return the value of the content of the cache control header.
     */
    String value();
}
