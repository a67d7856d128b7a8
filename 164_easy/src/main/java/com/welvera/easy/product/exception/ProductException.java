/*
 * Product-specific EntityException: every constructor takes an ExceptionCode, such as a
 * ProductExceptionCode, and passes it to the parent together with a message, a cause, or both.
 */
package com.welvera.easy.product.exception;

import com.hg.osgi.fwk.utils.exception.EntityException;
import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public class ProductException extends EntityException {

	private static final long serialVersionUID = 7732683903066638586L;

	public ProductException(final String message, final ExceptionCode exceptionCode) {
		super(message, exceptionCode);
	}

	public ProductException(final Throwable cause, final ExceptionCode exceptionCode) {
		super(cause, exceptionCode);
	}

	public ProductException(final String message, final Throwable cause, final ExceptionCode exceptionCode) {
		super(message, cause, exceptionCode);
	}
}
