package com.zalnoren.mbs.services.remote.dmt;

import com.zalnoren.mbs.services.remote.RemoteServiceException;

/**
 * The failure of a {@link Dmt} call: the message, and as error code the code of the DMT
 * exception behind it (or a JSON-RPC code such as -32602 for an unknown session).
 */
public class DmtRemoteException extends RemoteServiceException {

	private static final long serialVersionUID = 1L;

	/**
	 * errorCode is the code of the DMT exception behind the failure, or a JSON-RPC code such as
	 * -32602.
	 */
	public DmtRemoteException(String message, int errorCode) {
		super(message, errorCode);
	}

	/**
	 * Keeps the DMT exception as the cause, so its stack trace travels along.
	 */
	public DmtRemoteException(String message, int errorCode, Throwable cause) {
		super(message, errorCode, cause);
	}
}
