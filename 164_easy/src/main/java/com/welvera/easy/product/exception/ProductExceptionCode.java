/*
 * Error categories that callers attach to a ProductException through the ExceptionCode interface.
 */
package com.welvera.easy.product.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public enum ProductExceptionCode implements ExceptionCode {

	REQUEST_ERROR,

	PARAMETER_ERROR,

	BUNDLE_ERROR,

	DUPLICATION_ERROR,

	PRODUCT_IN_BAD_STATE_ERROR,

	LABEL_ERROR,

	REPEATER_ERROR;
}
