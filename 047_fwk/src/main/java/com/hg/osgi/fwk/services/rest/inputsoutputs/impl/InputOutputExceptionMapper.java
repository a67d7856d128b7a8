/*
 * Turns an InputOutputException thrown by a JAX-RS resource into a plain-text HTTP response whose
 * body is a fresh random UUID. The same UUID is logged together with the exception. A client that
 * reports the id can therefore be matched to the server log entry without the response revealing
 * any exception details.
 */
package com.hg.osgi.fwk.services.rest.inputsoutputs.impl;

import com.hg.osgi.fwk.services.inputsoutputs.exception.InputOutputException;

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

@Provider
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({ Object.class, ExceptionMapper.class })
@Properties({ @Property(name = "javax.ws.rs", boolValue = true), @Property(name = "Publish", value = "true") })
public class InputOutputExceptionMapper implements ExceptionMapper<InputOutputException> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public Response toResponse(final InputOutputException exception) {

		final UUID randomUuid = UUID.randomUUID();

		// The UUID fills the {} placeholder, and SLF4J logs the trailing exception argument as a
		// throwable with its stack trace.
		logger.warn("Problem with inputOutput REST API: {}", randomUuid.toString(), exception);

		return Response.status(getStatus(exception)).type(MediaType.TEXT_PLAIN)
				.entity(randomUuid.toString()).build();
	}

	private Response.Status getStatus(final InputOutputException exception) {

		// Only LED_NOT_FOUND maps to 404. Every other code, including any added later, falls
		// through to 400.
		switch (exception.getExceptionCode()) {
			case LED_NOT_FOUND:
				return Response.Status.NOT_FOUND;
		default:
			return Response.Status.BAD_REQUEST;
		}
	}
}
