package com.zalnoren.mprm.net.transport;

import java.io.IOException;

/**
 * A transport connection to one peer: data go out in buffers taken from {@link #getBufferedOutput()}.
 */
public interface TransportConnection extends TransportEndPoint {

	/** @return a new outgoing buffer; finishing it sends it */
	Buffer getBufferedOutput() throws IOException;

	/** @return the peer's host address */
	String getAddress();

	/**
	 * Lets a user of the connection keep its own state with it.
	 */
	void setConnectionContext(Object connectionContext);

	Object getConnectionContext();

}
