package com.zalnoren.mprm.net.transport;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * An end point of a transport (a connection or a binding), as the transport's connection factory
 * gives it; it works once set up with the listener that gets its data and events.
 */
public interface TransportEndPoint extends Connection {

	/** Starts the end point; its data and events go to <code>listener</code>. */
	void setup(TransportListener listener) throws IOException;

	/** @return the URL of the end point */
	String getURL();

	/** @return the port of the end point */
	String getPort();

	/** @return the transport's scheme, e.g. "tcp" */
	String getTransportType();

	/** @return true once closed */
	boolean isClosed();

	/** @return the listener given at setup */
	TransportListener getListener();
}
