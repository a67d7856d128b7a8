/*
 * Turns a UserSettingsException into an HTTP response. It logs the exception under a new random id
 * and returns that id as a plain-text body, with a status chosen from the exception code.
 */
package com.welvera.knxng.services.rest.usersettings.impl;

import com.welvera.knxng.services.usersettings.exception.UserSettingsException;
import com.welvera.knxng.services.usersettings.exception.UserSettingsExceptionCode;

import java.util.UUID;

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
 * This provider implements the requirements of the REST JAX-RS specs to map an object {@link UserSettingsException}
 * 
 *
 */
@Provider
@Component
@Service
@Property(name="Publish",value="true")
public class UserSettingsExceptionMapper implements ExceptionMapper<UserSettingsException> {

	private Logger logger;
	
	public UserSettingsExceptionMapper() {
		logger = LoggerFactory.getLogger(this.getClass());
	}
	
	@Override
	public Response toResponse(UserSettingsException e) {
		UUID errorId = UUID.randomUUID();
		// The id is logged with the exception, so an id a client reports can be matched to the
		// stack trace, which is never put in the response.
		logger.warn("Problem with user settings REST API: {}", errorId.toString(), e);
		return Response.status(getStatus(e)).type("text/plain").entity(errorId.toString()).build();
	}

	private Status getStatus(UserSettingsException e) {
		// Only BAD_REQUEST gives 400. A null code or any other code, USER_SETTINGS_NOT_FOUND
		// included, gives 500.
		Status result = Response.Status.INTERNAL_SERVER_ERROR;
		if (e.getExceptionCode() != null) {
			switch(( UserSettingsExceptionCode) e.getExceptionCode()) {
			case BAD_REQUEST : result = Response.Status.BAD_REQUEST;
				break;
			default:
				break;
			}
		}
		return result;
		
	}
}
