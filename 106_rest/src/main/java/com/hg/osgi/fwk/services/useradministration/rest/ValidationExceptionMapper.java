/*
 * Converts a ValidationException raised by the REST resources into an error response, registered
 * both as an OSGi component and as a JAX-RS provider. The response carries status 444, a message
 * prefixed with "Users error - ", and a hint listing the names of the invalid fields joined by
 * semicolons. Building the response is left to ErrorDescriptionUtils.getResponse.
 */
package com.hg.osgi.fwk.services.useradministration.rest;

import com.hg.osgi.fwk.utils.validation.ValidationException;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * Error handler that is executed whenever a {@link com.hg.osgi.fwk.utils.validation.ValidationException} is thrown in the REST implementation classes.
 *
 */
@Component
@Service
@Provider
@Property(name = "Publish", value = "true")
public class ValidationExceptionMapper implements ExceptionMapper<ValidationException> {
    /**
     * Status outside the registered HTTP codes, passed as both of the first two arguments to
     * getResponse.
     */
    private static final int HTTP_INVALID = 444;

    @Override
    public Response toResponse(ValidationException e) {
        int i = 0;
        StringBuilder hintBuilder = new StringBuilder();

        // The counter adds a separator only before the second and later keys: fields name and
        // email give name;email, in the map's key order. An empty error map gives an empty hint.
        for (String field : e.getErrors().keySet()) {
            if (i > 0) {
                hintBuilder.append(";");
            }
            hintBuilder.append(field);
            i++;
        }

        // The last three arguments are a fixed title, -1 and the exception itself.
        return ErrorDescriptionUtils.getResponse(HTTP_INVALID,
                                                 HTTP_INVALID,
                                                 "Users error - " + e.getMessage(),
                                                 hintBuilder.toString(),
                                                 "Validation Exception",
                                                 -1,
                                                 e);
    }

}
