/*
 * Two error modes a request can carry: IGNORE or RETRY.
 */
package com.welvera.txa100.requestresponse.common.constants;

public enum ErrorMode {
	IGNORE, RETRY;
}
