/*
 * Stand-in for the OPC UA client SDK, not served: only what the OPC UA machine adapter calls, over the in-process
 * stand-in server (standin.opcua.OpcUaServer).
 */
package com.galbevo.ua.client;

import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/** An item a subscription monitors, named by the client handle the subscription gives it. */
public abstract class MonitoredItem {

	private UnsignedInteger clientHandle;

	UnsignedInteger getClientHandle() {
		return clientHandle;
	}

	void setClientHandle(UnsignedInteger clientHandle) {
		this.clientHandle = clientHandle;
	}
}
