/*
 * Turns a HandoverException thrown during a REST call into an HTTP error response, registered both
 * as an OSGi component and as a JAX-RS provider.
 */
package com.hg.hagerpilot.handover.rest.exception;

import com.hg.hagerpilot.handover.exceptions.HandoverException;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.osgi.service.component.annotations.Component;

/**
 * Maps handover exceptions to REST error responses.
 */
@Component(service = { Object.class}, property = {"javax.ws.rs:Boolean=true"}, immediate = true)
@Provider
public class HandoverExceptionMapper implements ExceptionMapper<HandoverException> {

  @Override
  public Response toResponse(HandoverException pHandoverException) {
    // The HTTP status comes from the exception's own status code, and its error code is passed
    // through. Its message gets the "Handover error - " prefix, and the exception itself is passed
    // as the last argument.
    return ErrorDescriptionUtils.getResponse(pHandoverException.getStatusCode().getCode(),
        pHandoverException.getErrorCode(),
        "Handover error - " + pHandoverException.getMessage(),
        "",
        "Validation Exception", -1,
        pHandoverException);
  }



}
