/*
 * Checked exception thrown by mDNS registration calls, optionally carrying the underlying cause
 * for callers to inspect.
 */
package com.zalnoren.mbs.services.mdns;

public class MDNSException extends Exception {

	private static final long	serialVersionUID	= 132960931228133690L;

	public MDNSException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	public MDNSException(final String message) {
		super(message);
	}
	
}
