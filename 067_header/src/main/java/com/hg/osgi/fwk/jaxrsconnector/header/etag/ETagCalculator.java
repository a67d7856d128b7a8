package com.hg.osgi.fwk.jaxrsconnector.header.etag;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;

/**
 * ETagCalculator calculates eTag for JAX-RS resources. It is used to:
 * - send a ETag corresponding to a ETag stored on the server when answering to a http-request
 */
public interface ETagCalculator {

    /**
     * Get the E-Tag for the entities requested in context, for a given resource info.
     *
     * @param context
     * @param resourceInfo
     * @return The ETAG that the server stores for this request
     */
    public abstract String getETagInPersistenceFromRequest(ContainerRequestContext context, ResourceInfo resourceInfo);

    /**
     * Get the E-Tag for the entities returned by the method in response
     *
     * @param newlyFilled
     * @param containerRequestContext
     * @return E-Tag
     */
    public abstract String getETagInPersistenceFromResponse(Object newlyFilled, ContainerRequestContext containerRequestContext);

}
