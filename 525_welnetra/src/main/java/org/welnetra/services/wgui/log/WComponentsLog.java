package org.welnetra.services.wgui.log;

/**
 * Service that logs the messages of the web GUI components.
 */
public interface WComponentsLog {

	/**
	 * Logs an error.
	 *
	 * @param sessionId the session it happened in, or null
	 * @param header the module that reports it
	 * @param level the log level
	 * @param message the message
	 * @param exception the cause, or null
	 */
	void error(String sessionId, String header, int level, String message, Throwable exception);
}
