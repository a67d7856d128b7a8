/*
 * Supplies a RequestContext for the current servlet request to JAX-RS components that ask for one,
 * and null for any other type.
 */
package com.zalnoren.mbs.services.rest.util.context;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class RequestContextResolver implements ContextResolver<RequestContext> {
	
	@Context
	private HttpServletRequest request;
	
	@Override
	public RequestContext getContext(Class<?> type) {
		if (RequestContext.class.equals(type)) {
			return new RequestContext(request);
		}
		
		return null;
	}
}
