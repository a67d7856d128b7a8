package com.zalnoren.mbs.services.onvif;

/**
 * Something went wrong during the core API calls.
 */
public class OnvifException extends Exception {

	/**
	 * Fixed value, so serialized instances stay readable as long as the field layout stays
	 * compatible.
	 */
	private static final long	serialVersionUID	= 1959184093165310493L;

	/**
	 * Null when the exception was built with the two-argument constructor, which means no remote
	 * fault response was available.
	 */
	private OnvifFault onvifFault;
	
	/**
	 * Creates exception with the specified message.
	 */
	public OnvifException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Creates exception with the specified message and the response fault returned from remote.
	 */
	public OnvifException(String msg, Throwable cause, OnvifFault onvifFault) {
		super(msg, cause);
		this.onvifFault = onvifFault;
	}

	/**
	 * Returns null for local errors, so callers must check for null before reading any fault
	 * details.
	 */
	public OnvifFault getOnvifFault() {
		return onvifFault;
	}
	
}
