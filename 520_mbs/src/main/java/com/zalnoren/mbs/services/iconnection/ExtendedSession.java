package com.zalnoren.mbs.services.iconnection;

/**
 * A session that can open its connection through a given socket factory (for example a secure one).
 */
public interface ExtendedSession extends Session {

	/**
	 * Opens the connection with sockets of the given factory.
	 *
	 * @param factory the socket factory
	 * @throws SessionException if the connection cannot be opened
	 */
	void open(SocketFactory factory) throws SessionException;
}
