package com.zalnoren.mprm.net.message;

/**
 * Handles the messages of some types that arrive at the communication service, and the data
 * channels the remote side opens to it.
 */
public interface MessageHandler {

	/** A message arrived on <code>connection</code>; the answer is written into <code>response</code>. */
	void processMessage(Connection connection, Message message, Packet response);

	/** The remote side opened <code>channel</code> to this handler. */
	void openChannel(Connection connection, Channel channel);
}
