package com.hg.osgi.fwk.services.rest.datetime.impl;

import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;

import java.util.UUID;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will be called when a DateTimeException is thrown
 */
@Provider
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = Object.class)
@Property(name = "javax.ws.rs", boolValue = true)
public class DateTimeExceptionMapper implements ExceptionMapper<DateTimeException>
{
	/**
	 * Logger is named after the runtime class of this mapper.
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Returns a bad request response whose plain text body is a random identifier generated for this error.
	 */
	@Override
	public Response toResponse(DateTimeException e)
	{
		// The same random identifier is logged and returned, so a client can quote it to find the
		// full exception in the log.
		UUID randomUUID = UUID.randomUUID();
		logger.warn("Problem with datetime REST API: {}", randomUUID.toString(), e);

		// Every DateTimeException becomes 400 with only the identifier as body; the exception
		// message is never sent to the client.
		return Response.status(Response.Status.BAD_REQUEST)
				.type("text/plain")
				.entity(randomUUID.toString())
				.build();
	}
}
