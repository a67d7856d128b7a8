package com.hg.osgi.fwk.services.rest.datetime.impl;

import com.hg.osgi.fwk.utils.validation.ValidationException;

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
 * This class will be called when a ValidationException is thrown
 */
@Provider
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = Object.class)
@Property(name = "javax.ws.rs", boolValue = true)
public class ValidationExceptionMapper implements ExceptionMapper<ValidationException> {
    /**
     * Logger is named after the runtime class of this mapper.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Returns a bad request response whose plain text body is a random identifier generated for this error.
     */
    @Override
    public Response toResponse(ValidationException e) {
        // The same random identifier is logged and returned, so a client can quote it to find the
        // validation failure in the log.
        UUID randomUUID = UUID.randomUUID();
        logger.warn("parameters incorrect: {}", randomUUID.toString(), e);

        // Every ValidationException becomes 400 with only the identifier as body; the validation
        // details stay in the log.
        return Response.status(Response.Status.BAD_REQUEST)
                .type("text/plain")
                .entity(randomUUID.toString())
                .build();
    }
}
