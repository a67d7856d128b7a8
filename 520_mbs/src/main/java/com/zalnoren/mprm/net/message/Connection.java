package com.zalnoren.mprm.net.message;

/**
 * A message connection between the gateway's management agent and the remote management server.
 */
public interface Connection {

	/**
	 * @return true when the connection is closed
	 */
	boolean isClosed();
}
