package com.zalnoren.mprm.gateway.agent;

import com.zalnoren.mprm.net.message.Connection;

/**
 * Plug-in service the management agent calls to synchronise extra state with the remote
 * management server.
 */
public interface ManagementAgentExtSyncPlugin {

	/**
	 * Called when the agent flushes its pending state changes.
	 */
	void flushPendingStateChanges();

	/**
	 * Called to synchronise the state over the given connection.
	 *
	 * @param connection the connection to the server
	 * @throws Exception when the synchronisation fails
	 */
	void syncState(Connection connection) throws Exception;
}
