/*
 * Turns any BackupServiceException that reaches the JAX-RS layer into an HTTP 400 error response
 * built by ErrorDescriptionUtils; the javax.ws.rs component property is what registers it as a
 * provider.
 */
package com.hg.hagerpilot.backup.rest.exceptions;

import com.hg.hagerpilot.backup.exceptions.BackupServiceException;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.osgi.service.component.annotations.Component;

@Provider
@Component(property = "javax.ws.rs:Boolean=true", service = Object.class, immediate = true)
public class BackupServiceExceptionMapper implements ExceptionMapper<BackupServiceException> {

    /**
     * Passed as both of the first two arguments, so the response status and the error code are the
     * same.
     */
    private static final int HTTP_BAD_REQUEST = 400;


    @Override
    public Response toResponse(BackupServiceException exception) {
     
        // The exception message is appended after "Backup error - ", so a null message shows as
        // "Backup error - null".
        return ErrorDescriptionUtils.getResponse(
                HTTP_BAD_REQUEST,
                HTTP_BAD_REQUEST, 
                "Backup error - " + exception.getMessage(), 
                "",
                "Validation Exception",
                -1,
                exception);
    }

}
