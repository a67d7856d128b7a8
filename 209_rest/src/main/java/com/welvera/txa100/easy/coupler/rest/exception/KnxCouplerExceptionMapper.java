/*
 * Converts a KnxCouplerException thrown by a REST call into an HTTP 500 reply whose plain-text
 * body is a fresh random UUID. The exception is logged under that same UUID, so an id reported by
 * a client can be matched to its server log entry.
 */
package com.welvera.txa100.easy.coupler.rest.exception;

import com.welvera.easy.dao.coupler.exception.KnxCouplerException;

import java.util.UUID;

import javax.ws.rs.core.Response;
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
public class KnxCouplerExceptionMapper implements ExceptionMapper<KnxCouplerException> {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * (non-Javadoc)
     * 
     * @see javax.ws.rs.ext.ExceptionMapper#toResponse(java.lang.Throwable)
     */
    @Override
    public Response toResponse(final KnxCouplerException e) {
        final UUID randomUUID = UUID.randomUUID();
        // With one placeholder and the exception as the last argument, SLF4J puts the UUID in the
        // message and logs the stack trace.
        logger.warn("Problem with Product REST API: {}", randomUUID.toString(), e);
        return Response.status(getStatus()).type("text/plain").entity(randomUUID.toString()).build();
    }

    private Response.Status getStatus() {
        return Response.Status.INTERNAL_SERVER_ERROR;

    }

}
