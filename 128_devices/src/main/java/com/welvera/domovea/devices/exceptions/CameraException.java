package com.welvera.domovea.devices.exceptions;

import com.welvera.domovea.devices.enums.CameraExceptionEnum;
import com.welvera.domovea.utils.exceptions.AbstractDomoveaException;

public class CameraException extends AbstractDomoveaException {

	private static final long serialVersionUID = 2301466033119708358L;

	/**
	 * Construct a new CameraException (without a Java cause)
	 * 
	 * @param pCode
	 *            the code of the exception
	 * @param pCallingClass
	 *            the class that throw the exception
	 * @param pCallingMethod
	 *            the method that throw the exception
	 * @param pMessageBody
	 *            the hardcoded message to display with the exception. It may
	 *            concatenate additional texts with the error message
	 */
	public CameraException(CameraExceptionEnum pCode, String pCallingClass,
			String pCallingMethod, String pMessageBody) {
		// The cast to String[] selects the six-argument constructor with a null parameter array,
		// rather than a one-element array holding null.
		this(pCode, pCallingClass, pCallingMethod, pMessageBody, null, (String[])null);
	}

	/**
	 * Construct a new CameraException (without a Java cause)
	 * 
	 * @param pCode
	 *            the code of the exception
	 * @param pCallingClass
	 *            the class that throw the exception
	 * @param pCallingMethod
	 *            the method that throw the exception
	 * @param pMessageBody
	 *            the hardcoded message to display with the exception. It may
	 *            concatenate additional texts with the error message
	 * @param pLocalParameters
	 *            the possible local parameters
	 */
	public CameraException(CameraExceptionEnum pCode, String pCallingClass,
			String pCallingMethod, String pMessageBody, String... pLocalParameters) {
		// A null cause is passed explicitly, so these parameters reach the superclass unchanged
		// with no cause set.
		this(pCode, pCallingClass, pCallingMethod, pMessageBody, null, pLocalParameters);
	}

	/**
	 * Construct a new CameraException (with a Java cause)
	 * 
	 * @param pCode
	 *            the code of the exception
	 * @param pCallingClass
	 *            the class that throw the exception
	 * @param pCallingMethod
	 *            the method that throw the exception
	 * @param pMessageBody
	 *            the hardcoded message to display with the exception. It may
	 *            concatenate additional texts with the error message
	 * @param pCause
	 *            the Java Exception responsible of the thrown of the Domovea
	 *            exception
	 */
	public CameraException(CameraExceptionEnum pCode, String pCallingClass,
			String pCallingMethod, String pMessageBody, Throwable pCause) {
		// The explicit cast avoids an ambiguous overload call and passes the whole parameter array
		// as null.
		this(pCode, pCallingClass, pCallingMethod, pMessageBody, pCause, (String[])null);
	}
	
	/**
	 * Construct a new CameraException (with a Java cause)
	 * 
	 * @param pCode
	 *            the code of the exception
	 * @param pCallingClass
	 *            the class that throw the exception
	 * @param pCallingMethod
	 *            the method that throw the exception
	 * @param pMessageBody
	 *            the hardcoded message to display with the exception. It may
	 *            concatenate additional texts with the error message
	 * @param pCause
	 *            the Java Exception responsible of the thrown of the Domovea
	 *            exception
	 * @param pLocalParameters
	 *            the possible local parameters

	 */
	public CameraException(CameraExceptionEnum pCode, String pCallingClass,
			String pCallingMethod, String pMessageBody, Throwable pCause, String... pLocalParameters) {
		// Every other constructor ends here, so this is the single place the superclass receives
		// code, origin, message, cause and parameters.
		super(pCode, pCallingClass, pCallingMethod, pMessageBody, pCause, pLocalParameters);
	}

}
