package com.zalnoren.mprm.net.transport;

/**
 * Gets the data and the closing of transport connections.
 */
public interface TransportListener {

	/**
	 * A block of data arrived on <code>connection</code>; <code>in</code> holds it,
	 * <code>out</code> may be written and finished to answer.
	 */
	void dataReceived(TransportConnection connection, Buffer in, Buffer out);

	/** <code>connection</code> was closed for <code>reason</code> (0 local, 1 peer, 2 error, 3 version). */
	void connectionClosed(TransportConnection connection, int reason, String message);
}
