/*
 * Turns a RequestResponseException into an HTTP response. It logs a warning tagged with a fresh
 * random id, then returns a status derived from the exception code, with that id as the plain-text
 * body so the response can be matched to its log entry. The SCR annotations register the mapper as
 * an OSGi service with a Publish property.
 */
package com.welvera.txa100.download.mode.rest.mapper;

import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode;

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
 * This class maps RequestResponseException to the appropriate HTTP response
 */
@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class RequestResponseExceptionMapper
        implements ExceptionMapper<RequestResponseException>
{
  private Logger logger;

  public RequestResponseExceptionMapper()
  {
    logger = LoggerFactory.getLogger(getClass());
  }


  @Override
  public Response toResponse(RequestResponseException e) {
    UUID errorId = UUID.randomUUID();

    // The exception is the argument after the one filled placeholder, so SLF4J logs its stack
    // trace.
    this.logger.warn("Problem with Link REST API: {}", errorId.toString(), e);

    return Response.status(getStatus(e))
            .type(MediaType.TEXT_PLAIN)
            .entity(errorId.toString())
            .build();
  }


  /**
   * Only NO_REQUEST and REQUEST_NOT_SUPPORTED give 400, and every other code gives 500.
   */
  private Response.Status getStatus(RequestResponseException e) {
    Response.Status result = Response.Status.INTERNAL_SERVER_ERROR;


    // The cast requires the code to be this enum type; any other type throws ClassCastException.
    RequestResponseExceptionCode exceptionCode = (RequestResponseExceptionCode) e.getExceptionCode();

    switch (exceptionCode) {
      case NO_KNX:
        result = Response.Status.INTERNAL_SERVER_ERROR;
        break;

      case NO_REQUEST:
        result = Response.Status.BAD_REQUEST;
        break;

      case REQUEST_NOT_SUPPORTED:
        result = Response.Status.BAD_REQUEST;
        break;

      case CANCEL_REQUEST_ERROR:
        result = Response.Status.INTERNAL_SERVER_ERROR;
        break;

      case UNKNOWN_ERROR:
        result = Response.Status.INTERNAL_SERVER_ERROR;
        break;

      case FULL_REQUEST_QUEUE:
        result = Response.Status.INTERNAL_SERVER_ERROR;
        break;

      // Codes not listed keep the initial 500.
      default:
        break;
    }

    return result;
  }
}
