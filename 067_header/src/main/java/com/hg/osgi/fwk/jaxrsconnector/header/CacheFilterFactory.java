/*
 * Picks the cache filters for each resource method from its annotations, and the JAX-RS runtime
 * calls configure once per method. ETagCache wins over CacheControlHeader. An ETagCache method
 * gets an ETag request filter, an ETag response filter and a "no-cache" header filter. Otherwise
 * the method gets a header filter with the CacheControlHeader value, or the no-cache/no-store
 * default when that annotation is absent. Each ETag filter receives the calculator held at
 * configure time, so a later bind or unbind does not reach filters already registered.
 */
package com.hg.osgi.fwk.jaxrsconnector.header;

import com.hg.osgi.fwk.jaxrsconnector.header.etag.ETagCalculator;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Registers the cache filters of each resource method according to its cache annotations.
 */
@Provider
@Component
@Service
public class CacheFilterFactory implements DynamicFeature {

	@Reference
	ETagCalculator cacheService;

	public CacheFilterFactory() {
		super();
	}

	public CacheFilterFactory(ETagCalculator cacheService) {
		super();
		this.cacheService = cacheService;
	}

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext featureContext) {


		// ETagCache is checked first, so a method with both annotations never uses its
		// CacheControlHeader value.
		ETagCache eTagCache = resourceInfo.getResourceMethod().getAnnotation(ETagCache.class);
		if (eTagCache == null) {
			CacheControlHeader cch = resourceInfo.getResourceMethod().getAnnotation(CacheControlHeader.class);
			if (cch == null) {
				featureContext.register(new CacheResponseFilter(CacheResponseFilter.NO_CACHE_NO_STORE_HEADER_VALUE));
			} else {
				featureContext.register(new CacheResponseFilter(cch.value()));
			}
		} else {
			// The request filter can abort GET calls with 304 before the resource runs.
			featureContext.register(new ETagCacheRequestFilter(resourceInfo, cacheService));
			featureContext.register(new ETagCacheResponseFilter(resourceInfo, cacheService));

			// Clients may store the response but must revalidate it, which makes them send
			// If-None-Match on later requests.
			featureContext.register(new CacheResponseFilter(CacheResponseFilter.NO_CACHE_HEADER_VALUE));
		}
	}


	protected void bindCacheService(ETagCalculator cacheService) {
		this.cacheService = cacheService;
	}

	protected void unbindCacheService(ETagCalculator cacheService) {
		// The identity check stops a late unbind of an old service from clearing a newer one that
		// is already bound.
		if (this.cacheService == cacheService) {
			this.cacheService = null;
		}
	}

}
