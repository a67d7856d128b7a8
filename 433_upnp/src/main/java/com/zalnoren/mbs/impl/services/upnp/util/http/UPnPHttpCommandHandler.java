package com.zalnoren.mbs.impl.services.upnp.util.http;

/**
 * A handler of the requests of one HTTP command (GET, POST, NOTIFY, SUBSCRIBE...) that the UPnP
 * HTTP server has read.
 */
public interface UPnPHttpCommandHandler {

	/** Handles the request and writes the answer to the session's output stream. */
	void parseRequest(HttpSession session);
}
