/*
 * Codes naming which discovery step failed, plus a catch-all, usable as the code of the discovery
 * exceptions here.
 */
package com.welvera.easy.installation.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * @see ExceptionCode
 */
public enum DiscoveryErrorCode implements ExceptionCode {
	SERIAL_NUMBER_STEP_FAILED, DD2_STEP_FAILED, DD0_STEP_FAILED, ADDRESSING_STEP_FAILED, PRECONFIGURATION_STEP_FAILED, UNKNOWN_ERROR;
}
