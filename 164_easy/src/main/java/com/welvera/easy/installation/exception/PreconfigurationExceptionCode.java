/*
 * Codes for preconfiguration failures: a catch-all and a missing localization channel.
 */
package com.welvera.easy.installation.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * @see ExceptionCode
 */
public enum PreconfigurationExceptionCode implements ExceptionCode {
	UNKNOWN_ERROR, NO_LOCALIZATION_CHANNEL
}
