/*
 * Error codes that a LocalizationException carries through the framework's ExceptionCode
 * interface.
 */
package com.welvera.easy.localization.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public enum LocalizationExceptionCode implements ExceptionCode {

    BAD_REQUEST,
    COMMUNICATION_ERROR,
    BUNDLE_ERROR
}
