/*
 * Turns any AccessTokenException thrown by a JAX-RS resource into an HTTP 400 error response. The
 * javax.ws.rs property registers it as a JAX-RS extension.
 */
package com.hg.osgi.fwk.cloud.accesstoken.rest;

import com.hg.osgi.fwk.cloud.accesstoken.exceptions.AccessTokenException;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.osgi.service.component.annotations.Component;

@Provider
@Component(service=Object.class, immediate=true, property={"javax.ws.rs:Boolean=true"})
public class AccessTokenExceptionMapper implements ExceptionMapper<AccessTokenException> {
	private static final int HTTP_BAD_REQUEST = 400;

	@Override
	public Response toResponse(AccessTokenException exception) {
		// The 400 status is passed twice, and the exception message gets an "AccessToken error - "
		// prefix so clients can tell where the error came from.
		return ErrorDescriptionUtils.getResponse(HTTP_BAD_REQUEST, HTTP_BAD_REQUEST, "AccessToken error - " + exception.getMessage(), "", "Validation Exception", -1, exception);
	}
}
