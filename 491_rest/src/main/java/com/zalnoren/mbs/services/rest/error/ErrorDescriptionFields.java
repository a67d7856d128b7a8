/*
 * String keys for the error description's properties, matching its status, code, source,
 * description, hint, exception and errors setters.
 */
package com.zalnoren.mbs.services.rest.error;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants for the fields in {@link ErrorDescription}.
 */
@ProviderType
public interface ErrorDescriptionFields {

    String STATUS = "status";

    String CODE = "code";

    String SOURCE = "source";

    String DESCRIPTION = "description";

    String HINT = "hint";

    String EXCEPTION = "exception";

    String ERRORS = "errors";

    /**
     * These four name the nested exception entry's own properties, including its cause chain.
     */
    String EXCEPTION_NAME = "name";

    String EXCEPTION_MESSAGE = "message";

    String EXCEPTION_CAUSE = "cause";

    String EXCEPTION_STACKTRACE = "stacktrace";
}
