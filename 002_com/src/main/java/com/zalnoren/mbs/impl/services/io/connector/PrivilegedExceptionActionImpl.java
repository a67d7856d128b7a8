package com.zalnoren.mbs.impl.services.io.connector;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import javax.microedition.io.Connection;

/**
 * Retrieves a new connection to the given url.
 */
class PrivilegedExceptionActionImpl implements PrivilegedExceptionAction<Connection> {
	/** url scheme filtering parameter */
	private String filter;
	/** URL of connection */
	private String uri;
	/** read/write/r/w */
	private int mode;
	/** Whether timeout exception shall be thrown */
	private boolean timeouts;
	/** system or not connection */
	private boolean connector;

	/**
	 * sets parameters
	 */
	void set(final String scheme, final String uri, final int mode, final boolean timeouts, final boolean system) {
		// Fields are overwritten on every call, so one instance must not be shared across
		// concurrent opens.
		this.filter = scheme;
		this.uri = uri;
		this.mode = mode;
		this.timeouts = timeouts;
		this.connector = system;
	}

	@Override
	public Connection run() throws IOException {
		// Runs under the caller's privileged block; an IOException from getConnection0 is passed
		// on unchanged through the action.
		return ConnectorServiceImpl.getConnection0(filter, uri, mode, timeouts, connector);
	}
}
