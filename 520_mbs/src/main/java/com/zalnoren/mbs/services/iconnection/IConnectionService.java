package com.zalnoren.mbs.services.iconnection;

import java.util.Properties;

/**
 * Service that creates sessions of one connection type (registered with the "ConnectionType"
 * property, for example "SMTP" or "POP3").
 */
public interface IConnectionService {

	/**
	 * Creates a session.
	 *
	 * @param sessionProperties the session's settings, such as "host"
	 * @return the new session
	 * @throws SessionException if the session cannot be created
	 */
	Session newSession(Properties sessionProperties) throws SessionException;

	/**
	 * Closes all sessions of the service.
	 *
	 * @throws SessionException if a session cannot be closed
	 */
	void stopService() throws SessionException;
}
