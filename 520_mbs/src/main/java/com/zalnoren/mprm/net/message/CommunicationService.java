package com.zalnoren.mprm.net.message;

/**
 * The message layer between the gateway's agents and the remote management server: it hands the
 * messages of the registered types to their handler.
 */
public interface CommunicationService {

	/** The messages of <code>types</code> go to <code>handler</code>. */
	void registerMessageHandler(MessageHandler handler, String[] types);

	/** <code>handler</code> gets no more messages. */
	void unregisterMessageHandler(MessageHandler handler);
}
