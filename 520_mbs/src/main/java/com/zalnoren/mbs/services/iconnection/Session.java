package com.zalnoren.mbs.services.iconnection;

/**
 * A connection session with a server, as an {@link IConnectionService} creates it.
 */
public interface Session {

	/**
	 * Opens the connection with the server.
	 *
	 * @throws SessionException if the connection cannot be opened
	 */
	void open() throws SessionException;

	/**
	 * Closes the connection.
	 *
	 * @throws SessionException if closing fails
	 */
	void close() throws SessionException;
}
