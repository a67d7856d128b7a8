/*
 * Stand-in for the OPC UA client SDK, not served: only what the OPC UA machine adapter calls, over the in-process
 * stand-in server (standin.opcua.OpcUaServer).
 */
package com.galbevo.ua.client;

import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.core.DataChangeNotification;
import org.opcfoundation.ua.core.MonitoredItemNotification;

/**
 * A subscription of monitored items: between beginUpdate and endUpdate, it hands the server's changes of their
 * nodes to its notification listeners as data change notifications.
 */
public class Subscription {

	private static final AtomicLong SUBSCRIPTION_IDS = new AtomicLong();
	private static final AtomicLong CLIENT_HANDLES = new AtomicLong();

	private final UnsignedInteger subscriptionId = new UnsignedInteger(SUBSCRIPTION_IDS.incrementAndGet());
	private final Map<UnsignedInteger, MonitoredItem> items = new ConcurrentHashMap<UnsignedInteger, MonitoredItem>();
	private final List<SubscriptionNotificationListener> listeners = new CopyOnWriteArrayList<SubscriptionNotificationListener>();
	private double publishingInterval;
	private volatile boolean publishing;

	public UnsignedInteger getSubscriptionId() {
		return subscriptionId;
	}

	public void setPublishingInterval(double publishingInterval) {
		this.publishingInterval = publishingInterval;
	}

	public void addItem(MonitoredItem item) throws ServiceException, StatusException {
		item.setClientHandle(new UnsignedInteger(CLIENT_HANDLES.incrementAndGet()));
		items.put(item.getClientHandle(), item);
	}

	public MonitoredItem getItem(UnsignedInteger clientHandle) throws StatusException {
		MonitoredItem item = items.get(clientHandle);
		if (item == null) {
			throw new StatusException("No monitored item with client handle " + clientHandle, StatusCode.BAD);
		}
		return item;
	}

	public void addNotificationListener(SubscriptionNotificationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** Starts handing changes on. */
	public void beginUpdate() {
		publishing = true;
	}

	/** Stops handing changes on. */
	public void endUpdate() throws ServiceException {
		publishing = false;
	}

	/** A node of the server changed: the items monitoring it take the value, and the listeners are told. */
	void dataChanged(NodeId nodeId, DataValue value) {
		if (!publishing) {
			return;
		}
		List<MonitoredItemNotification> changed = new ArrayList<MonitoredItemNotification>();
		for (MonitoredItem item : items.values()) {
			if (item instanceof MonitoredDataItem && nodeId.equals(((MonitoredDataItem) item).getNodeId())) {
				((MonitoredDataItem) item).setValue(value);
				changed.add(new MonitoredItemNotification(item.getClientHandle()));
			}
		}
		if (changed.isEmpty()) {
			return;
		}
		DataChangeNotification notification = new DataChangeNotification(
				changed.toArray(new MonitoredItemNotification[changed.size()]));
		for (SubscriptionNotificationListener listener : listeners) {
			listener.onNotificationData(this, notification);
		}
	}
}
