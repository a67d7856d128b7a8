package com.hg.osgi.fwk.jaxrsconnector.header;

import com.google.common.base.Strings;
import com.hg.osgi.fwk.jaxrsconnector.header.etag.ETagCalculator;
import com.hg.osgi.fwk.jaxrsconnector.header.utils.RestRequestResponseUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;

import javax.ws.rs.GET;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Response;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

/**
 * ETagCacheRequestFilter filters requests in a JaxRS connector:
 * - HTTP reponse 304 (NOT MODIFIED) will be delivered if:
 * -- The resource method is of type GET
 * -- The request contains a "If-None-Match" header
 * -- The ETag contained in the If-None-Match header is equivalent to ETag calculated and stored on the server for the
 * corresponding JaxRS resource
 */
@Component
public class ETagCacheRequestFilter implements ContainerRequestFilter {

    /**
     * The HTTP Header containing the client side ETag sent by the client
     */
    static final String IF_NONE_MATCH = "If-None-Match";
    private ResourceInfo resourceInfo;

    @Reference
    private ETagCalculator cacheService;

    public ETagCacheRequestFilter() {
        super();
    }

    public ETagCacheRequestFilter(ResourceInfo resourceInfo, ETagCalculator cacheService) {
        super();
        this.resourceInfo = resourceInfo;
        this.cacheService = cacheService;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {

        // This filter is only registered for @ETagCache methods, so this check matters only when
        // it is built some other way.
        if (resourceInfo.getResourceMethod().getAnnotation(ETagCache.class) == null) {
            return;
        }

        // Only methods declaring @GET can answer 304. Any other HTTP method goes through to the
        // resource every time.
        for (Annotation annotation : resourceInfo.getResourceMethod().getDeclaredAnnotations()) {
            if (annotation instanceof GET) {
                if (isNotModified(requestContext, resourceInfo)) {
                    // Aborting skips the resource method and sends a 304 with no entity.
                    requestContext.abortWith(Response.status(Response.Status.NOT_MODIFIED).build());
                    return;
                }
            }
        }
    }

    private boolean isNotModified(ContainerRequestContext requestContext, ResourceInfo resourceInfo) {

        String eTag = RestRequestResponseUtils.getHeaderValueFromRequest(requestContext, IF_NONE_MATCH);
        String cachedETag = cacheService.getETagInPersistenceFromRequest(requestContext, resourceInfo);

        // Both values must be non-empty and equal. A missing header, or a null ETag from the
        // calculator when the return type is not HasLinkedMappableEntity, never gives a 304.
        if ((!Strings.isNullOrEmpty(eTag)) && (!Strings.isNullOrEmpty(cachedETag)) && eTag.equals(cachedETag)) {
            return true;
        } else {
            return false;
        }
    }

    protected void bindCacheService(ETagCalculator cacheService) {
        this.cacheService = cacheService;
    }

    protected void unbindCacheService(ETagCalculator cacheService) {
        // Clears the field only if the departing service is the one held, so a newer bind is not
        // undone.
        if (this.cacheService == cacheService) {
            this.cacheService = null;
        }
    }
}
