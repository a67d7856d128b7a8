package com.zalnoren.mbs.services.http;

import java.util.Set;

/**
 * An HttpContext that also lists the resources under a path and tells how long a resource may be
 * cached by clients.
 */
public interface HttpContext extends org.osgi.service.http.HttpContext {

    /**
     * @param path a path starting with "/"
     * @return the paths of the resources directly under that path, or null
     */
    Set getResourcePaths(String path);

    /**
     * @param resource the requested resource
     * @return the seconds a client may cache the resource; 0 or less means no caching
     */
    long getExpiration(String resource);
}
