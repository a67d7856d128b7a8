package com.zalnoren.mbs.services.eventadmin.remote;

/**
 * Is being thrown if a subscription cannot be created.
 *  
 */

public class SubscriptionException extends Exception {

	/**
	 * Carries only a message, with no cause attached.
	 */
	public SubscriptionException(String message) {
		super(message);
	}	
}
