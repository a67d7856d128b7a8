package com.welvera.easy.link.exception;

import com.hg.osgi.fwk.utils.validation.ValidationException;

/**
 * Always reports the fixed field name "RuleException" to ValidationException, whatever rule
 * failed; the message text tells the rules apart.
 */
public class RuleException extends ValidationException {

	private static final long serialVersionUID = 1L;

	/**
	 * Rule exception constructor
	 * 
	 * @param message
	 *            the message
	 */
	public RuleException(String message) {
		super("RuleException", message);
	}

	/**
	 * Rule exception constructor
	 * 
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public RuleException(String message, Throwable cause) {
		super("RuleException", message, cause);
	}

}
