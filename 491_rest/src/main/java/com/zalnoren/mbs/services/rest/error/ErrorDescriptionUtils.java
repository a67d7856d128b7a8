package com.zalnoren.mbs.services.rest.error;

import com.zalnoren.mbs.services.rest.util.BasicUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class related to {@link ErrorDescription}.
 */
public final class ErrorDescriptionUtils {

    /**
     * System property which, when true, keeps the stacktrace in the error representation.
     */
    private static final String INCLUDE_ERROR_STACKTRACE_PROP =
            "mbs.webservices.rest.errors.includeStacktrace";

    /**
     * This code is used when a valid exception code is not able to be provided to the error context.
     */
    public static final int UNKNOWN_EXCEPTION_CODE = -1;

    /**
     * Charset used to decode the raw request body bytes before they are logged.
     */
    public static final String CHARSET_DECODER = "UTF-8";

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorDescriptionUtils.class.getName());

    private ErrorDescriptionUtils() {
        // utility class -> no instantiation
    }

    /**
     * Creates ErrorDescription object with the provided values.
     *
     * @param status
     *            HTTP status to be used in {@link Response}
     * @param code
     *            code of the error as described in {@link GeneralErrorCodes} and other providers registry
     * @param description
     *            human-readable description of the issue
     * @param hint
     *            suggested way(s) to fix the issue
     * @param source
     *            URL of the source
     * @return ErrorDescription object with the provided values; its errors and exception are null
     */
    public static ErrorDescription getErrorDescription(final int status, final int code, final String description,
            final String hint, final String source) {
        // Errors and exception stay null here. The other overloads fill them in afterwards.
        ErrorDescription errorDescription = new ErrorDescription();
        errorDescription.setStatus(status);
        errorDescription.setCode(code);
        errorDescription.setDescription(description);
        errorDescription.setHint(hint);
        errorDescription.setSource(source);
        return errorDescription;
    }

    /**
     * Creates ErrorDescription object with the provided values.
     *
     * @param status
     *            HTTP status to be used in {@link Response}
     * @param code
     *            code of the error as described in {@link GeneralErrorCodes} and other providers registry
     * @param description
     *            human-readable description of the issue
     * @param hint
     *            suggested way(s) to fix the issue
     * @param source
     *            URL of the source
     * @param exceptionCode
     *            exception code of the error
     * @param e
     *            the exception object. Allowed to be null.
     * @return ErrorDescription object with the provided values; its errors are null and its exception is null if
     *         the e parameter is null
     */
    public static ErrorDescription getErrorDescription(final int status, final int code, final String description,
            final String hint, final String source, final int exceptionCode, final Throwable e) {
        // Reuses the plain overload so that all the common fields are set in one place.
        ErrorDescription errorDescription = getErrorDescription(status, code, description, hint, source);
        // A null throwable leaves the exception field null instead of failing in
        // getExceptionDescription.
        if (e != null) {
            ExceptionDescription exceptionDescription = getExceptionDescription(exceptionCode, e);
            errorDescription.setException(exceptionDescription);
        }
        return errorDescription;
    }

    /**
     * Creates composite ErrorDescription object with the provided values.
     *
     * @param status
     *            HTTP status to be used in {@link Response}
     * @param description
     *            human-readable description of the issue
     * @param hint
     *            suggested way(s) to fix the issue
     * @param source
     *            URL of the source
     * @param errors
     *            list of error description of the issues related to this error
     * @return ErrorDescription object with code {@link GeneralErrorCodes#COMPOSITE_ERROR} and the provided values;
     *         its exception is null
     * @throws IllegalArgumentException
     *             if errors is null or empty
     */
    public static ErrorDescription getErrorDescription(final int status, final String description,
            final String hint, final String source, final Collection<ErrorDescription> errors) {
        // An empty composite would carry code COMPOSITE_ERROR with nothing to list, so it is
        // rejected up front.
        if (errors == null || errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid errors collection : " + errors);
        }
        // The caller cannot pick the code here. Composite errors are always marked with
        // COMPOSITE_ERROR, and processLogErrorDescription relies on that code to walk the nested
        // errors.
        int compositeCode = GeneralErrorCodes.COMPOSITE_ERROR;
        ErrorDescription errorDescription = getErrorDescription(status, compositeCode, description, hint, source);
        // The collection is stored as given, so later changes by the caller show up in the entity.
        errorDescription.setErrors(errors);
        return errorDescription;
    }

    /**
     * Create Response object with the provided values.
     *
     * @param status
     *            HTTP status to be used in {@link Response}
     * @param code
     *            code of the error as described in {@link GeneralErrorCodes} and other providers registry
     * @param description
     *            human-readable description of the issue
     * @param hint
     *            suggested way(s) to fix the issue
     * @param source
     *            URL of the source
     * @return Response object with the given status and an ErrorDescription entity built from the provided values
     */
    public static Response getResponse(final int status, final int code, final String description, final String hint,
            final String source) {
        ErrorDescription errorDescription = getErrorDescription(status, code, description, hint, source);
        // The HTTP status of the response and the status inside the entity are the same value.
        return Response.status(status).entity(errorDescription).build();
    }

    /**
     * Create Response object with the provided values.
     *
     * @param status
     *            HTTP status to be used in {@link Response}
     * @param code
     *            code of the error as described in {@link GeneralErrorCodes} and other providers registry
     * @param description
     *            human-readable description of the issue
     * @param hint
     *            suggested way(s) to fix the issue
     * @param source
     *            URL of the source
     * @param exceptionCode
     *            exception code of the error
     * @param e
     *            the exception object. Allowed to be null.
     * @return Response object with the given status and an ErrorDescription entity built from the provided values
     */
    public static Response getResponse(final int status, final int code, final String description, final String hint,
            final String source, final int exceptionCode, final Throwable e) {
        ErrorDescription errorDescription = getErrorDescription(status, code, description, hint,
                source, exceptionCode, e);
        return Response.status(status).entity(errorDescription).build();
    }

    /**
     * Create Response object with the provided values.
     *
     * @param status
     *            HTTP status to be used in {@link Response}
     * @param description
     *            human-readable description of the issue
     * @param hint
     *            suggested way(s) to fix the issue
     * @param source
     *            URL of the source
     * @param errors
     *            list of errors description
     * @return Response object with the given status and a composite ErrorDescription entity
     */
    public static Response getResponse(final int status, final String description, final String hint,
            final String source, final Collection<ErrorDescription> errors) {
        ErrorDescription errorDescription = getErrorDescription(status, description, hint, source, errors);
        return Response.status(status).entity(errorDescription).build();
    }

    /**
     * Create Response object with the provided values.
     *
     * @param error
     *            error description object to use for response creation
     * @return Response object with the status of the error and the error as entity
     * @throws IllegalArgumentException
     *             if error is null
     */
    public static Response getResponse(final ErrorDescription error) {
        // Rejected explicitly because error.getStatus() would otherwise fail on null.
        if (error == null) {
            throw new IllegalArgumentException("ErrorDescription is null!");
        }
        // The response status comes from the error itself, so both always agree.
        return Response.status(error.getStatus()).entity(error).build();
    }

    /**
     * Throws Web Application Exception with the provided values.
     *
     * @param status
     *            HTTP status to be used in {@link Response}
     * @param code
     *            code of the error as described in {@link GeneralErrorCodes} and other providers registry
     * @param description
     *            human-readable description of the issue
     * @param hint
     *            suggested way(s) to fix the issue
     * @param source
     *            URL of the source
     * @throws WebApplicationException
     *             always, carrying the built response
     */
    public static void throwWebApplicationException(final int status, final int code,
            final String description, final String hint, final String source) throws WebApplicationException {
        Response response = getResponse(status, code, description, hint, source);
        // The response travels inside the exception, and the JAX-RS runtime sends it unchanged.
        throw new WebApplicationException(response);
    }

    /**
     * Throws Web Application Exception with the provided values.
     *
     * @param status
     *            HTTP status to be used in {@link Response}
     * @param code
     *            code of the error as described in {@link GeneralErrorCodes} and other providers registry
     * @param description
     *            human-readable description of the issue
     * @param hint
     *            suggested way(s) to fix the issue
     * @param source
     *            URL of the source
     * @param exceptionCode
     *            exception code of the error
     * @param e
     *            the exception object. Allowed to be null.
     * @throws WebApplicationException
     *             always, carrying the built response
     */
    public static void throwWebApplicationException(final int status, final int code,
            final String description, final String hint, final String source, final int exceptionCode,
            final Throwable e) throws WebApplicationException {
        Response response = getResponse(status, code, description, hint, source, exceptionCode, e);
        throw new WebApplicationException(response);
    }

    /**
     * Throws Web Application Exception with the provided values.
     *
     * @param status
     *            HTTP status to be used in {@link Response}
     * @param description
     *            human-readable description of the issue
     * @param hint
     *            suggested way(s) to fix the issue
     * @param source
     *            URL of the source
     * @param errors
     *            list of errors description
     * @throws WebApplicationException
     *             always, carrying the built response
     */
    public static void throwWebApplicationException(final int status, final String description, final String hint,
            final String source, final Collection<ErrorDescription> errors) throws WebApplicationException {
        Response response = getResponse(status, description, hint, source, errors);
        throw new WebApplicationException(response);
    }

    /**
     * Throws Web Application Exception with the provided values.
     *
     * @param error
     *            error description object to use for response creation
     * @throws WebApplicationException
     *             always, carrying the built response
     * @throws IllegalArgumentException
     *             if error is null
     */
    public static void throwWebApplicationException(final ErrorDescription error) throws WebApplicationException {
        Response response = getResponse(error);
        throw new WebApplicationException(response);
    }

    /**
     * Gets the exception description object for the provided exception and code.
     *
     * @param exceptionCode
     *            the code of the exception
     * @param e
     *            the exception object
     * @return Returns the corresponding object
     */
    public static ExceptionDescription getExceptionDescription(final int exceptionCode, final Throwable e) {
        // e must not be null: its class is read immediately. The same exceptionCode is reused for
        // every cause in the chain.
        ExceptionDescription exceptionDescription = new ExceptionDescription();
        exceptionDescription.setName(e.getClass().getName());
        exceptionDescription.setMessage(e.getMessage());
        exceptionDescription.setCode(exceptionCode);

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        try {
            // printStackTrace on the PrintWriter writes into the StringWriter. The text includes
            // the "Caused by" sections, so each nested cause description repeats part of this
            // text.
            e.printStackTrace(printWriter);
            exceptionDescription.setStacktrace(stringWriter.toString());
        } finally {
            // Closing a StringWriter-backed PrintWriter does not throw, and a second close has no
            // effect. Any failure here is only logged and never replaces the result.
            try {
                printWriter.close();
            } catch (Exception ex) {
                LOGGER.error(BasicUtils.getStackTrace(ex));
            }
            try {
                printWriter.close();
            } catch (Exception ex) {
                LOGGER.error(BasicUtils.getStackTrace(ex));
            }
        }

        // Recursion follows getCause() until it returns null. A chain is one nested description
        // per cause, e.g. three levels deep for e -> c1 -> c2.
        Throwable cause = e.getCause();
        if (cause != null) {
            ExceptionDescription exceptionCauseDescription = getExceptionDescription(exceptionCode, cause);
            exceptionDescription.setCause(exceptionCauseDescription);
        }
        return exceptionDescription;
    }

    /**
     * Logs all required data from the exception occurred during converting to JSON in
     * MessageBodyWriter.writeTo() method implementation.
     *
     * @param objectToLog
     *            the object which is being serialiazed.
     * @param e
     *            the exception occurred.
     * @param log
     *            the logger which will be used to log the information.
     */
    public static void logWriteToJsonException(Object objectToLog, Exception e, Logger log) {
        // objectToLog must not be null, since its class and toString() are both read.
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("Error occurred during conversion to JSON in the writeTo(...) method in the REST provider.");
        logMessage.append("\nThe class of the object to be serialized is:");
        logMessage.append(objectToLog.getClass().getName());
        logMessage.append("\nThe content of the toString() method of object is the following:");
        logMessage.append("\n<toString begin>\n");
        // Together with the marker's own trailing newline, this leaves a blank line before the
        // content.
        logMessage.append('\n');
        logMessage.append(objectToLog.toString());
        logMessage.append("\n<toString end>\n");
        logMessage.append("The related exception is the following:");
        log.error(logMessage.toString(), e);
    }

    /**
     * Logs all required data from the exception occurred during converting from JSON in
     * MessageBodyReader.readFrom() method implementation.
     *
     * @param byteArray
     *            the bytes whose content is in JSON format.
     * @param exc
     *            the exception occurred.
     * @param log
     *            the logger which will be used to log the information.
     * @throws IOException
     *             in case the bytes cannot be decoded
     */
    public static void logReadFromJsonException(byte[] byteArray, Exception exc, Logger log) throws IOException {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("Error occurred during conversion from JSON in the readFrom(...) method in the REST provider.");
        logMessage.append("\n<Start of the original JSON content>\n");
        // Throws UnsupportedEncodingException, an IOException, only if the charset is unknown.
        // UTF-8 is always supported on the platform. byteArray must not be null.
        logMessage.append(new String(byteArray, CHARSET_DECODER));
        logMessage.append("\n<End of the original JSON content>\n");
        logMessage.append("\nAlso see the exception for more information.\n");

        log.error(logMessage.toString(), exc);
    }

    /**
     * Logs the {@link ErrorDescription} ({@code errorDescription} parameter) that will be returned to
     * the REST API consumers with the given logger. In addition, the stacktrace of the exception
     * of the {@code errorDescription} parameter will be nullified unless the system property
     * {@link #INCLUDE_ERROR_STACKTRACE_PROP} is set with true value.
     *
     * @param errorDescription
     *            the {@link ErrorDescription} which should be processed.
     * @param logger
     *            the logger used to log the information.
     */
    public static void logErrorDescription(ErrorDescription errorDescription, Logger logger) {
        // Everything is caught so that logging can never break error response writing. An
        // unexpected failure is logged instead of propagated.
        try {
            StringBuilder logMessage = new StringBuilder();
            logMessage = processLogErrorDescription(errorDescription, logMessage);
            // Logged before the stacktrace is cleared, so the log always keeps the full trace.
            logger.error(logMessage.toString());
            // The property is read in a privileged block so that the read works under a
            // SecurityManager, whatever permissions the callers on the stack have. A missing
            // property, or any value other than "true", counts as false.
            boolean includeErrorStacktrace = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                @Override
                public Boolean run() {
                    return Boolean.getBoolean(INCLUDE_ERROR_STACKTRACE_PROP);
                }
            });
            // This changes the caller's object: the stacktrace is dropped from what is sent to
            // clients. The exception, its nested causes and all nested errors are cleared.
            if (!includeErrorStacktrace) {
                clearStacktraces(errorDescription);
            }
        } catch (Exception ex) {
            logger.error("Internal error. This must not be reachable!", ex);
        }
    }

    private static void clearStacktraces(ErrorDescription errorDescription) {
        for (ExceptionDescription e = errorDescription.getException(); e != null; e = e.getCause()) {
            e.setStacktrace(null);
        }
        if (errorDescription.getErrors() != null) {
            for (ErrorDescription error : errorDescription.getErrors()) {
                clearStacktraces(error);
            }
        }
    }

    /**
     * Appends into the given builder and returns it, so recursive calls extend one message. Nested
     * composite errors are handled by recursion.
     */
    private static StringBuilder processLogErrorDescription(ErrorDescription errorDescription, StringBuilder logMessage) {
        logMessage.append("Error occurred during writeTo() method call of the REST provider!");
        if (errorDescription.getException() != null) {
            logMessage.append("\nException:").append(errorDescription.getException().getStacktrace());
        }
        if (errorDescription.getDescription() != null) {
            logMessage.append("\nDescription:").append(errorDescription.getDescription());
        }
        if (errorDescription.getHint() != null) {
            logMessage.append("\nHint:").append(errorDescription.getHint());
        }
        if (errorDescription.getSource() != null) {
            logMessage.append("\nSource:").append(errorDescription.getSource());
        }
        logMessage.append("\nStatus:").append(errorDescription.getStatus());
        logMessage.append("\nCode:").append(errorDescription.getCode());
        // Relies on COMPOSITE_ERROR always carrying a non-null errors collection. With that code
        // and null errors, the loop throws, and logErrorDescription's catch handles it.
        if (errorDescription.getCode() == GeneralErrorCodes.COMPOSITE_ERROR) {
            logMessage.append("\nErrors=[");
            for (ErrorDescription error : errorDescription.getErrors()) {
                // Every entry is followed by a comma, including the last one, e.g.
                // "Errors=[...,...,]".
                logMessage = processLogErrorDescription(error, logMessage).append(',');
            }
            logMessage.append(']');
        }
        return logMessage;
    }

}
