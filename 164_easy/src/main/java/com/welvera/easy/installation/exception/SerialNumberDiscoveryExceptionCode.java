/*
 * Codes that an SNDiscoveryException can carry: a catch-all and a media error.
 */
package com.welvera.easy.installation.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public enum SerialNumberDiscoveryExceptionCode implements ExceptionCode {
	UNKNOWN_ERROR, MEDIA_ERROR
}
