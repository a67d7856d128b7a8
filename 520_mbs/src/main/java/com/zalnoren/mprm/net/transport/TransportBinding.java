package com.zalnoren.mprm.net.transport;

/**
 * A transport end point that accepts connections on a port; each accepted connection is set up
 * with the binding's listener.
 */
public interface TransportBinding extends TransportEndPoint {

	/** @return the URL a client uses to connect to this binding at <code>localHostAddress</code> */
	String getClientURL(String localHostAddress);
}
