package com.zalnoren.mbs.services.http;

import java.util.Dictionary;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.osgi.service.http.HttpContext;

/**
 * Service of the HTTP service through which bundles put servlet filters in front of the
 * registered aliases. Filters run in descending ranking order.
 */
public interface FiltersManager {

    /**
     * Registers a filter for the requests whose path matches the pattern.
     *
     * @param filter the filter
     * @param pattern the path pattern, e.g. "/*"
     * @param initParams the filter's init parameters, or null
     * @param ranking the filter's ranking; higher runs first
     * @param context the HttpContext of the filter, or null for the default one
     * @throws ServletException if the filter is already registered or its init fails
     */
    void registerFilter(Filter filter, String pattern, Dictionary initParams, int ranking,
            HttpContext context) throws ServletException;

    /**
     * Unregisters a filter registered before.
     *
     * @param filter the filter
     */
    void unregisterFilter(Filter filter);
}
