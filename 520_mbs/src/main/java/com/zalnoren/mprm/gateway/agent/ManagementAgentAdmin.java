package com.zalnoren.mprm.gateway.agent;

import com.zalnoren.mprm.net.message.Connection;

/**
 * Administration service of the gateway's management agent: its connection to the remote
 * management server and its online status.
 */
public interface ManagementAgentAdmin {

	/**
	 * @return the current connection to the server, or null when there is none
	 */
	Connection getConnection();

	/**
	 * @return the online status key, e.g. "status.connected" or "status.connecting"
	 */
	String getCurrentOnlineStatus();
}
