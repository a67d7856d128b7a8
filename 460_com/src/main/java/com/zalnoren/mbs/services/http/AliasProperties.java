package com.zalnoren.mbs.services.http;

import org.osgi.service.http.HttpContext;

/**
 * What the HTTP service knows of one registered alias: the alias itself, the resource path it
 * maps to (null for a servlet), its HttpContext and the id of the bundle that registered it.
 */
public interface AliasProperties {

    /** @return the registered alias, e.g. "/system/http" */
    String getAlias();

    /** @return the resource path of a resource registration, null for a servlet */
    String getResourcePath();

    /** @return the HttpContext given at registration, or null when none is known */
    HttpContext getHttpContext();

    /** @return the id of the bundle that registered the alias */
    long getBundleId();
}
