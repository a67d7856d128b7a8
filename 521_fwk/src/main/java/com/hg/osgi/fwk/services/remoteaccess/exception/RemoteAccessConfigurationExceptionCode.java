package com.hg.osgi.fwk.services.remoteaccess.exception;

/**
 * Codes for the remote access exceptions.
 */
public enum RemoteAccessConfigurationExceptionCode {

	/** The configuration is not valid. */
	VALIDATION_ERROR,
	/** The configuration could not be read, stored or written to the tunnel's file. */
	UPDATE_ERROR,
	/** The tunnel could not be started or stopped. */
	TUNNEL_ERROR,
	/** The remaining tunnel processes could not be killed. */
	KILL_ALL_ERROR
}
