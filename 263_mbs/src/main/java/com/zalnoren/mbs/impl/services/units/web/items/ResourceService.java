package com.zalnoren.mbs.impl.services.units.web.items;

import javax.servlet.http.HttpServlet;

/**
 * Pseudo-servlet to support serving of resources from the bundle.
 *
 */
public final class ResourceService extends HttpServlet {

    /**
     * This servlet adds no request handling; it only gives the whiteboard resource properties a
     * service to attach to.
     */
    public ResourceService() {
    }
    
}
