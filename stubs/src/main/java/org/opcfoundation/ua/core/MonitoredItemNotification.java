/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/** A change of one monitored item, named by the client handle the client gave the item. */
public class MonitoredItemNotification {

	private final UnsignedInteger clientHandle;

	/**
	 * No value here, unlike the stack's, which carries one.
	 */
	public MonitoredItemNotification(UnsignedInteger clientHandle) {
		this.clientHandle = clientHandle;
	}

	public UnsignedInteger getClientHandle() {
		return clientHandle;
	}
}
