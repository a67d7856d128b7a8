/*
 * Turns any GroupLinkException that escapes a REST resource into a plain-text HTTP response whose
 * body is a fresh UUID. The same UUID is logged with the stack trace, so an id a client reports
 * leads to the matching log entry. The status is chosen from the exception code.
 */
package com.welvera.txa100.easy.link.rest.mapper;

import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;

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

@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class GroupLinkExceptionMapper implements
		ExceptionMapper<GroupLinkException> {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public Response toResponse(GroupLinkException e) {

		UUID randomUUID = UUID.randomUUID();
		logger.warn("Problem with Link REST API: {}", randomUUID.toString(), e);

		return Response.status(getStatus(e)).type(MediaType.TEXT_PLAIN)
				.entity(randomUUID.toString()).build();

	}

	private Status getStatus(GroupLinkException e) {
		Status result = Status.INTERNAL_SERVER_ERROR;
		// Codes for missing or bad input map to 400 and GROUPLINK_NOT_FOUND maps to 404; any other
		// code falls through to 500. For example, GROUPLINK_NOT_ADDED from an empty link set gives
		// 400.
		switch ((GroupLinkExceptionCode) e.getExceptionCode()) {
		case GROUPLINK_NOT_ADDED:
			result = Status.BAD_REQUEST;
			break;
		case GROUPLINK_NOT_FOUND:
			result = Status.NOT_FOUND;
			break;
		case COULD_NOT_ADD_GROUP_ADDRESS:
			result = Status.BAD_REQUEST;
			break;
		case BAD_ARGUMENT:
			result = Status.BAD_REQUEST;
			break;
		case COULD_NOT_GET_INDIVIDUAL_ADDRESS:
			result = Status.BAD_REQUEST;
			break;
		default:
			break;
		}
		return result;
	}
}
