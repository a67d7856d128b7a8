/*
 * Turns any InstallationException escaping a JAX-RS resource into a plain-text HTTP response whose
 * status depends on the exception's type. Each failure gets a random UUID that is logged with the
 * exception and sent back as the only body content. A client report can then be matched to the
 * server log without the exception message reaching the client.
 */
package com.welvera.knxng.services.rest.installation.impl;

import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationExistException;
import com.welvera.knxng.services.installation.exception.InstallationNotFoundException;
import com.welvera.knxng.services.installation.exception.InstallationValidationException;

import java.util.UUID;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper to translate an InstallationException to standard REST exception.
 *
 */
@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class InstallationExceptionMapper
        implements ExceptionMapper<InstallationException> {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public Response toResponse(final InstallationException e) {
        UUID randomUUID = UUID.randomUUID();
        this.logger.warn("Problem with installation REST API: {}", randomUUID.toString(), e);
        return Response.status(getStatus(e))
                .type("text/plain")
                .entity(randomUUID.toString())
                .build();
    }

    /**
     * The checks run in order and the first matching type wins. Example: an
     * InstallationNotFoundException gives 404, while a bare InstallationException or any other
     * subtype gives 500.
     */
    private Response.Status getStatus(final InstallationException e) {
        if (e instanceof InstallationExistException) {
            return Response.Status.CONFLICT;
        } else if (e instanceof InstallationNotFoundException) {
            return Response.Status.NOT_FOUND;
        } else if (e instanceof InstallationValidationException) {
            return Response.Status.BAD_REQUEST;
        }
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
