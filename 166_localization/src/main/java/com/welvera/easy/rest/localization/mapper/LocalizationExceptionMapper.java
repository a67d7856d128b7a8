package com.welvera.easy.rest.localization.mapper;

import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.exception.LocalizationExceptionCode;

import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines a class to map a Localization exception into a plain text HTTP error
 *
 */
@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class LocalizationExceptionMapper implements ExceptionMapper<LocalizationException> {

	/**
	 * Defines the logger
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public Response toResponse(final LocalizationException e) {
		// Only this id is sent to the client. The same id is logged with the exception, so a
		// response can be matched to its log entry without exposing the message.
		final UUID randomUUID = UUID.randomUUID();
		logger.warn("Problem with Link REST API: {}", randomUUID.toString(), e);
		return Response.status(getStatus(e)).type(MediaType.TEXT_PLAIN).entity(randomUUID.toString()).build();
	}

	/**
	 * Defines the function to get status corresponding to the Exception
	 *
	 * @param e a {@link LocalizationException} to determine the status
	 * @return a {@link Status} defining the status related to the LocalizationException
	 */
	private Status getStatus(final LocalizationException e) {
		// Defaults to 500. Only the BAD_REQUEST code gives 400; a null code or any other code
		// stays 500. The cast requires the code to be a LocalizationExceptionCode.
		Status result = Status.INTERNAL_SERVER_ERROR;
		if (e.getExceptionCode() != null) {
			switch ((LocalizationExceptionCode) e.getExceptionCode()) {
			case BAD_REQUEST:
				result = Status.BAD_REQUEST;
				break;
			default:
				break;
			}
		}
		return result;
	}
}
