/*
 * Turns any Throwable that reaches the JAX-RS runtime into an HTTP Response. A SecurityException
 * becomes a 403 with error code 50050, and anything else becomes a 500 with code 50000;
 * ErrorDescriptionUtils builds both.
 */
package com.zalnoren.mbs.impl.services.rest.mappers;

import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class DefaultExceptionMapper implements ExceptionMapper<Throwable> {

	public Response toResponse(Throwable t) {
		
		// Checked first so that a response a resource already chose, such as a 404, passes through
		// unchanged instead of becoming a 500.
		if (t instanceof WebApplicationException) {
			// if it's a WebApplicationException return the produced by it Response.
			final WebApplicationException ex = (WebApplicationException) t;
			return ex.getResponse();
		}

		
		if (t instanceof java.lang.SecurityException) {
			// If exception has occurred because of insufficient permissions
			return ErrorDescriptionUtils.getResponse(403, 
													 50050, 
													 "Insufficient permissions", 
													 null, 
													 null, 
													 -1, 
													 t);
		}
		
		return ErrorDescriptionUtils.getResponse(500, 
												 50000, 
												 "Unexpected error occurred", 
												 null, 
												 null, 
												 -1, 
												 t);
	}
}
