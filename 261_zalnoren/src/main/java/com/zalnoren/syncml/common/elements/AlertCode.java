package com.zalnoren.syncml.common.elements;

/**
 * Defines two possible data element values of <code>Alert</code> command.
 * 
 * 
 */
public final class AlertCode {
	
	/**
	 * Specifies a slow synchronization.
	 */
	public final static int SLOW = 201;
	/**
	 * Requests that the server send the next piece of data in a series of
	 * messages alerting it for evolution of the synchronization session.
	 */
	public final static int NEXT_MESSAGE = 222;

	/**
	 * Class must not be instantiated.
	 */
	private AlertCode() {
	}
}
