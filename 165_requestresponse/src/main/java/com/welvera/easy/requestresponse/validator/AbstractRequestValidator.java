package com.welvera.easy.requestresponse.validator;

import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode;
import com.hg.osgi.fwk.utils.exception.ExceptionCode;
import com.hg.osgi.fwk.utils.validation.ValidationException;
import com.hg.osgi.fwk.utils.validation.Validator;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * The validator of the Request.
 * </p>
 */
public abstract class AbstractRequestValidator implements Validator<Request> {

    /**
     * Request types this validator accepts; a request whose type is not in this list fails
     * validation.
     */
    private final List<String> supportedRequests;
    /** Required property keys mapped to their expected types. */
    protected Map<String, Class<?>> map;

    public AbstractRequestValidator(final List<String> supportedRequests) {
        this.supportedRequests = supportedRequests;
    }


    @Override
    public void validate(Request request) {
        // A null request is rejected before its type is read, so subclasses calling super.validate
        // can rely on a non-null request afterwards.
        if (request == null) {
            throwException(RequestResponseExceptionCode.NO_REQUEST,
                    "The request is null");
        } else if (!supportedRequests.contains(request.getType())) {
            throwException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED, "The request " + request.getType()
                    + " is not supported by this provider");
        }


    }

    /**
     * Throw a validation exception with the given value. This value will be converted to
     * string using {@link Object#toString()}.
     * 
     * @param exceptionCode The code of the exception
     * @param exceptionMessage The message of the exception
     */
    protected void throwException(ExceptionCode exceptionCode, String exceptionMessage) {
        // Always throws, so callers never continue past a failed check; the code's toString form
        // becomes the exception code string.
        throw new ValidationException(((Object) exceptionCode).toString(), exceptionMessage);
    }
}
