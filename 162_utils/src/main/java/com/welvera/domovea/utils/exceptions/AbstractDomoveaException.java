/*
 * Base unchecked exception whose message is a JSON string built from a DomoveaExceptionEnum and
 * caller-supplied values. The public constructor builds the JSON first, then the private
 * constructor passes it to RuntimeException as the message. It also composes an internal line from
 * caller, method, JSON and free text, and logs that line at error level, with the cause when one
 * is given. Constructing any subclass instance therefore writes one log entry.
 */
package com.welvera.domovea.utils.exceptions;

import com.welvera.domovea.utils.enums.DomoveaExceptionEnum;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDomoveaException extends RuntimeException {

    private static final long serialVersionUID = 8557966773113851737L;

    private static final String JSON_ERROR_MESSAGE_KEY = "ERROR_MESSAGE_KEY";
    private static final String JSON_ERROR_PARAMETERS = "ERROR_PARAMETERS";
    private static final String JSON_ERROR_CODE = "ERROR_CODE";

    /** Default value for parameters without a local value */
    private static final String ERROR_NO_VALUE = "ERROR_NO_VALUE";

    /**
     * The logger is named after the concrete subclass, and transient keeps it out of serialized
     * form.
     */
    protected final transient Logger logger = LoggerFactory.getLogger(getClass());

    private final DomoveaExceptionEnum code;

    private final String internalErrorMessage;

    public AbstractDomoveaException(final DomoveaExceptionEnum pCode, String pCallingClass, String pCallingMethod,
            String pMessageBody, final Throwable pCause, final String... pLocalParameters) {

        // Chaining is needed because the JSON must exist before super() runs, and only a static
        // call may appear in the this(...) arguments.
        this(createDetailedJsonMessage(pCode, pLocalParameters), pCode, pCallingClass, pCallingMethod, pMessageBody,
                pCause);
    }

    private AbstractDomoveaException(final String pJsonPackage, final DomoveaExceptionEnum pCode,
            final String pCallingClass, String pCallingMethod, String pMessageBody, final Throwable pCause) {

        super(pJsonPackage, pCause);

        internalErrorMessage = String.format("Caller: [%s] - Method: [%s] - JSON package: [%s] - Log: [%s]",
                pCallingClass, pCallingMethod, pJsonPackage, pMessageBody);

        if (pCause != null) {

            logger.error(internalErrorMessage, pCause);
        } else {

            logger.error(internalErrorMessage);
        }

        code = pCode;

    }

    /**
     * For a non-display code the result is "{}". For a display code it adds the message key and
     * the error code, plus a parameters object when names exist, pairing each name with the local
     * value at the same index. Example: names ["a","b"] with local values ["x"] give
     * {"a":"x","b":"ERROR_NO_VALUE"}, while any extra local values are dropped.
     */
    private static String createDetailedJsonMessage(DomoveaExceptionEnum pCode, String... pLocalParameters) {

        final JSONObject result = new JSONObject();
        if (pCode.getIsDisplayException()) {

            result.put(JSON_ERROR_MESSAGE_KEY, pCode.getErrorMessageKey());

            final String[] parameters = pCode.getErrorMessageParameters();
            if (parameters != null && parameters.length > 0) {

                JSONObject parametersArray = new JSONObject();
                for (int i = 0; i < parameters.length; i++) {

                    String localParameterValue = ERROR_NO_VALUE;
                    if (pLocalParameters != null && i < pLocalParameters.length) {

                        localParameterValue = pLocalParameters[i];
                    }

                    parametersArray.put(parameters[i], localParameterValue);
                }

                result.put(JSON_ERROR_PARAMETERS, parametersArray);
            }
            // The numeric code is stored as a JSON string, so 42 becomes "42".
            result.put(JSON_ERROR_CODE, String.valueOf(pCode.getErrorCode()));
        }

        return result.toString();

    }

    public DomoveaExceptionEnum getCode() {

        return code;
    }

    public String getInternalErrorMessage() {

        return internalErrorMessage;
    }

    @Override
    public String toString() {

        // Mirrors the default Throwable format but calls getMessage, so the JSON message appears
        // after the class name.
        final String s = getClass().getName();
        final String message = getMessage();
        return (message != null) ? (s + ": " + message) : s;
    }

}
