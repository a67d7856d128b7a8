/*
 * Base implementation of DomoveaExceptionEnum holding a message key, numeric code, display flag
 * and parameter names, all fixed at construction. The parameter array is cloned on the way in and
 * on the way out, so neither the caller's array nor a returned array can change the stored one.
 */
package com.welvera.domovea.utils.enums;

public abstract class AbstractDomoveaExceptionEnum implements DomoveaExceptionEnum {

    private static final long serialVersionUID = 6948770287744867507L;

    private final String errorMessageKey;
    private final int errorCode;
    private final boolean isDisplayException;

    private final String[] errorMessageParameters;

    protected AbstractDomoveaExceptionEnum(String pErrorMessageKey, int pErrorCode, boolean pIsDisplayException,
            String... pErrorMessageParameters) {

        errorMessageKey = pErrorMessageKey;
        errorCode = pErrorCode;
        isDisplayException = pIsDisplayException;
        // Null stays null rather than becoming an empty array; AbstractDomoveaException treats
        // null and empty alike as having no parameters.
        errorMessageParameters = pErrorMessageParameters == null ? null : pErrorMessageParameters.clone();
    }

    @Override
    public String getErrorMessageKey() {

        return errorMessageKey;
    }

    @Override
    public int getErrorCode() {

        return errorCode;
    }

    @Override
    public boolean getIsDisplayException() {

        return isDisplayException;
    }

    @Override
    public String[] getErrorMessageParameters() {

        // Returns a new copy on each call, so changes to the result do not affect the stored
        // array.
        return errorMessageParameters == null ? null : errorMessageParameters.clone();
    }

}
