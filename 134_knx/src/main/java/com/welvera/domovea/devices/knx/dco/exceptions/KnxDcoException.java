package com.welvera.domovea.devices.knx.dco.exceptions;

import com.welvera.domovea.devices.knx.dco.enums.KnxDcoExceptionEnum;
import com.welvera.domovea.utils.exceptions.AbstractDomoveaException;

/**
 * Thrown by the KNX DCO code. Every constructor delegates to the last one, which leaves a single
 * path to the base class.
 */
public class KnxDcoException extends AbstractDomoveaException {

    /** Serial Version UID. */
    private static final long serialVersionUID = -902593463996478340L;

    /**
     * Construct a new {@link KnxDcoException}.
     * 
     * Use this constructor only when no {@link Throwable} is available and you need to customize the error message.
     * 
     * @param pCode exception code
     * @param pCallingClass class where the exception has been thrown
     * @param pCallingMethod method where the exception has been thrown
     * @param pMessageBody exception message
     */
    public KnxDcoException(final KnxDcoExceptionEnum pCode, final String pCallingClass, final String pCallingMethod,
        final String pMessageBody) {

        // The cast to String[] selects the varargs constructor with an explicit null array, so no
        // empty parameter list is created. Without the cast, the call with a null cause would be
        // ambiguous between the Throwable and String... overloads.
        this(pCode, pCallingClass, pCallingMethod, pMessageBody, null, (String[]) null);
    }

    /**
     * Constructs a new {@link KnxDcoException} with an arbitrary number of parameters.
     * 
     * Use this constructor when you have to provide debugging information: a specific
     * log message {@link #getMessage()}, calling class or method or any other debug parameter
     * for your resource bundle.
     * 
     * @param pCode exception code
     * @param pCallingClass class where the exception has been thrown
     * @param pCallingMethod method where the exception has been thrown
     * @param pMessageBody exception message
     * @param pLocalParameters Arbitrary number of {@link String} parameter values to be injected into the Resource
     *            bundle. The first element is the substitution value for the token {@code %1}, etc...
     */
    public KnxDcoException(final KnxDcoExceptionEnum pCode, final String pCallingClass, final String pCallingMethod,
        final String pMessageBody, final String... pLocalParameters) {

        // The null cause is matched to the Throwable parameter, so the overload chosen is the one
        // that accepts both a cause and parameters.
        this(pCode, pCallingClass, pCallingMethod, pMessageBody, null, pLocalParameters);
    }

    /**
     * Construct a new {@link KnxDcoException} with a cause.
     * 
     * Use this constructor when you have to provide debugging information: a cause { {@link #getCause()}}, specific
     * log
     * message {@link #getMessage()}, calling class or method or any other debug parameter for
     * your resource bundle.
     * 
     * @param pCode exception code
     * @param pCallingClass class where the exception has been thrown
     * @param pCallingMethod method where the exception has been thrown
     * @param pMessageBody exception message
     * @param pCause {@link Throwable} that caused this exception
     */
    public KnxDcoException(final KnxDcoExceptionEnum pCode, final String pCallingClass, final String pCallingMethod,
        final String pMessageBody, final Throwable pCause) {

        // The cast avoids ambiguity in the same way, so this call can never come back to itself.
        this(pCode, pCallingClass, pCallingMethod, pMessageBody, pCause, (String[]) null);
    }

    /**
     * Constructs a new {@link KnxDcoException} with a cause and an arbitrary number of parameters.
     * 
     * Use this constructor when you have to provide debugging information: a cause {@link #getCause()}, specific log
     * message {@link #getMessage()}, calling class or method or any other debug parameter for
     * your resource bundle.
     * 
     * @param pCode exception code
     * @param pCallingClass class where the exception has been thrown
     * @param pCallingMethod method where the exception has been thrown
     * @param pMessageBody exception message
     * @param pCause {@link Throwable} that caused this exception
     * @param pLocalParameters Arbitrary number of {@link String} parameter values to be injected into the Resource
     *            bundle. The first element is the substitution value for the token {@code %1}, etc...
     */
    public KnxDcoException(final KnxDcoExceptionEnum pCode, final String pCallingClass, final String pCallingMethod,
        final String pMessageBody, final Throwable pCause, final String... pLocalParameters) {
        // Single path to the base class. The cause and parameters may be null here.
        super(pCode, pCallingClass, pCallingMethod, pMessageBody, pCause, pLocalParameters);
    }

}
