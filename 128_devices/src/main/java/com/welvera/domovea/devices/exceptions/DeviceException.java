package com.welvera.domovea.devices.exceptions;

import com.welvera.domovea.utils.enums.DomoveaExceptionEnum;
import com.welvera.domovea.utils.exceptions.AbstractDomoveaException;

/**
 * DeviceException used to point out some problem when a device is added, deleted, or more generally handled through the
 * Domovea interface
 * 
 */
public class DeviceException extends AbstractDomoveaException {

	

	/**
	 * Serial UId
	 * 
	 */
	private static final long serialVersionUID = -6580666803039953584L;

	/**
	 * Construct a new DeviceException (without a Java cause)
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
	public DeviceException(DomoveaExceptionEnum pCode, String pCallingClass,
			String pCallingMethod, String pMessageBody) {
		// The String[] cast passes a null parameter array; without it the call could bind to the
		// varargs form with one null entry.
		this(pCode, pCallingClass, pCallingMethod, pMessageBody, null, (String[])null);
	}

	/**
	 * Construct a new DeviceException (without a Java cause)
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
	public DeviceException(DomoveaExceptionEnum pCode, String pCallingClass,
			String pCallingMethod, String pMessageBody, String... pLocalParameters) {
		// This delegates with a null cause, so every DeviceException built without a cause goes
		// through the same full constructor.
		this(pCode, pCallingClass, pCallingMethod, pMessageBody, null, pLocalParameters);
	}

	/**
	 * Construct a new DeviceException (with a Java cause)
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
	public DeviceException(DomoveaExceptionEnum pCode, String pCallingClass,
			String pCallingMethod, String pMessageBody, Throwable pCause) {
		// The null array is cast explicitly so the call resolves to the six-argument constructor
		// and not another overload.
		this(pCode, pCallingClass, pCallingMethod, pMessageBody, pCause, (String[])null);
	}
	
	/**
	 * Construct a new DeviceException (with a Java cause)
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
	public DeviceException(DomoveaExceptionEnum pCode, String pCallingClass,
			String pCallingMethod, String pMessageBody, Throwable pCause, String... pLocalParameters) {
		// This is the only constructor calling the superclass; any code implementing
		// DomoveaExceptionEnum is accepted, not only device codes.
		super(pCode, pCallingClass, pCallingMethod, pMessageBody, pCause, pLocalParameters);
	}
}
