/*
 * Turns each PlatformException that escapes a REST resource into a plain-text HTTP error response.
 * A random UUID is logged at warn level together with the exception and is also returned as the
 * response body, so a client-reported identifier can be matched to the full stack trace in the
 * log. The component starts immediately, ignores configuration and is registered both as
 * ExceptionMapper and as Object.
 */
package com.hg.osgi.fwk.services.rest.platform.impl;

import com.hg.osgi.fwk.services.platform.exception.PlatformException;
import com.hg.osgi.fwk.services.platform.exception.PlatformExceptionCode;

import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class catch every platform exception to return an HTTP response with a 400 response code and a
 * random identifier that is also written in the log.
 *
 */
@Provider
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({ Object.class, ExceptionMapper.class })
@Properties({
		@Property(name = "javax.ws.rs", boolValue = true),
		@Property(name = "Publish", value = "true")
		})
public class PlatformExceptionMapper implements ExceptionMapper<PlatformException> {

	/**
	 * The logger.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ws.rs.ext.ExceptionMapper#toResponse(java.lang.Throwable)
	 */
	@Override
	public Response toResponse(PlatformException e) {
		// A fresh identifier per failure means two identical errors still get distinct, separately
		// traceable log entries.
		UUID randomUUID = UUID.randomUUID();
		// The UUID fills the single placeholder and the exception, as the trailing argument, is
		// logged with its stack trace.
		logger.warn("Problem with platform REST API: {}", randomUUID.toString(), e);
		return Response.status(getStatus(e)).type(MediaType.TEXT_PLAIN).entity(randomUUID.toString()).build();
	}

	// Each listed code and the final fallback all return BAD_REQUEST, so every PlatformException,
	// including one built without a code, gets status 400.
	private Response.Status getStatus(PlatformException e) {
		if (PlatformExceptionCode.EMPTY_HOSTNAME.equals(e.getExceptionCode())) {
			return Response.Status.BAD_REQUEST;
		} else if (PlatformExceptionCode.NO_SUCH_PROCESS.equals(e.getExceptionCode())) {
			return Response.Status.BAD_REQUEST;
		} else if (PlatformExceptionCode.EMPTY_WATCHDOG.equals(e.getExceptionCode())) {
			return Response.Status.BAD_REQUEST;
		} 
		
		return Response.Status.BAD_REQUEST;
	}

}
