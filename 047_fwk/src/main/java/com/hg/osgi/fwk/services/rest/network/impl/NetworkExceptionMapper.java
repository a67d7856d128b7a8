package com.hg.osgi.fwk.services.rest.network.impl;

import com.hg.osgi.fwk.rest.network.exception.NetworkRestApiException;

import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This mapper logs {@link NetworkRestApiException} exceptions in the background.
 * 
 *
 */
@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class NetworkExceptionMapper implements ExceptionMapper<NetworkRestApiException> {

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * If some exception occurs, it generates a random UUID, logs it together with the exception and returns it as the
	 * body of the server response. That makes traceable identification of problem.
	 */
	@Override
	public Response toResponse(NetworkRestApiException e) {
		// The same UUID goes into the log entry and the response body, so a client can quote the
		// body to find the matching stack trace.
		UUID randomUUID = UUID.randomUUID();
		// The exception follows the single {} placeholder as an extra argument, so SLF4J logs its
		// stack trace rather than formatting it into the message.
		logger.warn("Problem with Network REST API: {}",randomUUID.toString(),e);
		
		// returning code 500 with UID as message for further identification in logging REST system 
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.TEXT_PLAIN).entity(randomUUID.toString()).build();
	}

}
