/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.core;

/** Data changes of the monitored items of a subscription. */
public class DataChangeNotification extends NotificationData {

	private final MonitoredItemNotification[] monitoredItems;

	public DataChangeNotification(MonitoredItemNotification[] monitoredItems) {
		this.monitoredItems = monitoredItems;
	}

	public MonitoredItemNotification[] getMonitoredItems() {
		return monitoredItems;
	}
}
