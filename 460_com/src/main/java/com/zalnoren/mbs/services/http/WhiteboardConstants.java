/*
 * Property names and a prefix for registering servlets and filters through service properties.
 * SERVLET_CONTEXT_SHARED and CONTEXT_SHARED_PROPERTY hold the same key, and the filter ranking key
 * equals the standard OSGi service ranking property.
 */
package com.zalnoren.mbs.services.http;

public interface WhiteboardConstants {

    /*
     * Servlet whiteboard service properties.
     */

    public static final String SERVLET_ALIAS_PROPERTY = "alias";

    public static final String SERVLET_CONTEXT_SHARED = "context.shared";

    public static final String CONTEXT_ID_PROPERTY = "contextId";

    public static final String CONTEXT_SHARED_PROPERTY = "context.shared";


    /*
     * Filter whiteboard service properties.
     */

    public static final String FILTER_PATTERN_PROPERTY = "pattern";

    public static final String FILTER_SERVICE_RANKING_PROPERTY = "service.ranking";


    /*
     * Servlet/Filter whiteboard service properties
     */

    public static final String INIT_PARAMETERS_PROPERTY_PREFIX = "init.";
}
