package com.welvera.domovea.devices.knx.exceptions;

import com.welvera.domovea.devices.knx.enums.ConfigurationKnxExceptionEnum;
import com.welvera.domovea.utils.exceptions.AbstractDomoveaException;

/**
 * The Technical Exception for all the device KNX management.
 *
 */
public class ConfigurationKnxException extends AbstractDomoveaException {

	/** Serial Version UID. */
	private static final long serialVersionUID = 6114023396055675461L;

	/**
	 * Construct a new {@link ConfigurationKnxException}.
	 * 
	 * Use this constructor only when no {@link Throwable} is available and you
	 * need to customize the error message.
	 * 
	 * @param pCode
	 *            exception code
	 * @param pCallingClass
	 *            class where the exception has been thrown
	 * @param pCallingMethod
	 *            method where the exception has been thrown
	 * @param pMessageBody
	 *            exception message
	 */
	public ConfigurationKnxException(final ConfigurationKnxExceptionEnum pCode, final String pCallingClass,
			final String pCallingMethod, final String pMessageBody) {

		// The String[] cast makes the call resolve to the full constructor with no parameters.
		// Without it, a null cause could not be told apart from the varargs overloads.
		this(pCode, pCallingClass, pCallingMethod, pMessageBody, null, (String[]) null);
	}

	/**
	 * Constructs a new {@link ConfigurationKnxException} with an arbitrary
	 * number of parameters.
	 * 
	 * Use this constructor when you have to provide debugging information: a
	 * specific log message {@link #getMessage()},
	 * calling class or method or any other debug
	 * parameter for your resource bundle.
	 * 
	 * @param pCode
	 *            exception code
	 * @param pCallingClass
	 *            class where the exception has been thrown
	 * @param pCallingMethod
	 *            method where the exception has been thrown
	 * @param pMessageBody
	 *            exception message
	 * @param pLocalParameters
	 *            Arbitrary number of {@link String} parameter values to be
	 *            injected into the Resource bundle. The first element is the
	 *            substitution value for the token {@code %1}, etc...
	 */
	public ConfigurationKnxException(final ConfigurationKnxExceptionEnum pCode, final String pCallingClass,
			final String pCallingMethod, final String pMessageBody, final String... pLocalParameters) {

		// No cause is available here, so null is passed while the caller's parameters are kept.
		this(pCode, pCallingClass, pCallingMethod, pMessageBody, null, pLocalParameters);
	}

	/**
	 * Construct a new {@link ConfigurationKnxException} with a cause.
	 * 
	 * Use this constructor when you have to provide debugging information: a
	 * cause { {@link #getCause()}}, specific log message {@link #getMessage()},
	 * calling class or method or any other debug
	 * parameter for your resource bundle.
	 * 
	 * @param pCode
	 *            exception code
	 * @param pCallingClass
	 *            class where the exception has been thrown
	 * @param pCallingMethod
	 *            method where the exception has been thrown
	 * @param pMessageBody
	 *            exception message
	 * @param pCause
	 *            {@link Throwable} that caused this exception
	 */
	public ConfigurationKnxException(final ConfigurationKnxExceptionEnum pCode, final String pCallingClass,
			final String pCallingMethod, final String pMessageBody, final Throwable pCause) {

		// Same cast as above, which keeps the call out of the varargs constructor without a cause.
		this(pCode, pCallingClass, pCallingMethod, pMessageBody, pCause, (String[]) null);
	}

	/**
	 * Constructs a new {@link ConfigurationKnxException} with a cause and an arbitrary
	 * number of parameters.
	 * 
	 * Use this constructor when you have to provide debugging information: a
	 * cause {@link #getCause()}, specific log message {@link #getMessage()},
	 * calling class or method or any other debug
	 * parameter for your resource bundle.
	 * 
	 * @param pCode
	 *            exception code
	 * @param pCallingClass
	 *            class where the exception has been thrown
	 * @param pCallingMethod
	 *            method where the exception has been thrown
	 * @param pMessageBody
	 *            exception message
	 * @param pCause
	 *            {@link Throwable} that caused this exception
	 * @param pLocalParameters
	 *            Arbitrary number of {@link String} parameter values to be
	 *            injected into the Resource bundle. The first element is the
	 *            substitution value for the token {@code %1}, etc...
	 */
	public ConfigurationKnxException(final ConfigurationKnxExceptionEnum pCode, final String pCallingClass,
			final String pCallingMethod, final String pMessageBody, final Throwable pCause,
			final String... pLocalParameters) {
		// All constructors end here. Each substitution value goes into the token %1, %2 and
		// onward, in order.
		super(pCode, pCallingClass, pCallingMethod, pMessageBody, pCause, pLocalParameters);
	}

}
