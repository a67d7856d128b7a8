package com.hg.osgi.fwk.jaxrsconnector.header;

import com.google.common.base.Strings;
import com.hg.osgi.fwk.jaxrsconnector.header.etag.ETagCalculator;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;

/**
 * Sets the ETag header of the responses of a resource method annotated with {@link ETagCache},
 * from the ETag the calculator finds in persistence for the returned entity, so that the client
 * can send it back in If-None-Match (see {@link ETagCacheRequestFilter}).
 */
public class ETagCacheResponseFilter implements ContainerResponseFilter {

    static final String ETAG = "ETag";

    private final ResourceInfo resourceInfo;
    private final ETagCalculator cacheService;

    public ETagCacheResponseFilter(ResourceInfo resourceInfo, ETagCalculator cacheService) {
        this.resourceInfo = resourceInfo;
        this.cacheService = cacheService;
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // Only methods carrying ETagCache get the header. A response without an entity has nothing
        // to compute the tag from. Both cases leave the headers untouched.
        if (resourceInfo.getResourceMethod().getAnnotation(ETagCache.class) == null || !responseContext.hasEntity()) {
            return;
        }
        String eTag = cacheService.getETagInPersistenceFromResponse(responseContext.getEntity(), requestContext);
        // A null or empty tag leaves the response without an ETag rather than sending an empty
        // one.
        if (!Strings.isNullOrEmpty(eTag)) {
            // putSingle replaces any ETag already set on the response.
            responseContext.getHeaders().putSingle(ETAG, eTag);
        }
    }
}
