/*
 * Turns each TopologyException that escapes the topology REST resources into a plain-text HTTP
 * response. The class is registered both as a JAX-RS provider and as an OSGi service. The body
 * holds only a random UUID, which is also logged with the exception, so a client can quote it to
 * find the stack trace without error details being sent. getStatus picks the status from the
 * exception code.
 */
package com.hg.osgi.fwk.services.rest.topology.impl;

import com.hg.osgi.fwk.services.topology.exception.TopologyException;

import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exception mapper for topology REST API.
 */
@Provider
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = { Object.class, ExceptionMapper.class })
@Properties({ @Property(name = "javax.ws.rs", boolValue = true), @Property(name = "Publish", value = "true") })
public class TopologyExceptionMapper implements ExceptionMapper<TopologyException> {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public Response toResponse(TopologyException e) {
        UUID randomUUID = UUID.randomUUID();

        // SLF4J fills the single placeholder with the UUID and, because the exception is the extra
        // last argument, logs it with its stack trace.
        logger.warn("Problem with topology REST API: {}", randomUUID.toString(), e);

        return Response
                .status(getStatus(e))
                .type(MediaType.TEXT_PLAIN)
                .entity(randomUUID.toString())
                .build();
    }

    /**
     * @param e
     * @return appropriate status code
     */
    private Status getStatus(TopologyException e) {

        // LOCATION_NOT_FOUND gives 404, LOCATION_NOT_ADDED and PERSISTENCE_ERROR give 500, and
        // VALIDATION_ERROR or any other code falls to 400.
        switch (e.getExceptionCode()) {
        case LOCATION_NOT_FOUND:
            return Status.NOT_FOUND;
        case LOCATION_NOT_ADDED:
        case PERSISTENCE_ERROR:
            return Status.INTERNAL_SERVER_ERROR;
        default:
            return Status.BAD_REQUEST;
        }

    }
}
