package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * A packet of messages to send over a connection.
 */
public interface Packet {

	/** Starts a new message of <code>type</code> in this packet. */
	Message beginMessage(String type) throws IOException;
}
