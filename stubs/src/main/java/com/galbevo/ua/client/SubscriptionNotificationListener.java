/*
 * Stand-in for the OPC UA client SDK, not served: only what the OPC UA machine adapter calls, over the in-process
 * stand-in server (standin.opcua.OpcUaServer).
 */
package com.galbevo.ua.client;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DiagnosticInfo;
import org.opcfoundation.ua.builtintypes.ExtensionObject;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.NotificationData;

/** Told of what a subscription's publish responses bring. */
public interface SubscriptionNotificationListener {

	void onDataChange(Subscription subscription, MonitoredDataItem item, DataValue newValue);

	void onError(Subscription subscription, Object notification, Exception exception);

	void onEvent(Subscription subscription, MonitoredEventItem item, Variant[] eventFields);

	long onMissingData(UnsignedInteger lastSequenceNumber, long sequenceNumber, long newSequenceNumber,
			StatusCode serviceResult);

	void onStatusChange(Subscription subscription, StatusCode oldStatus, StatusCode newStatus,
			DiagnosticInfo diagnosticInfo);

	void onNotificationData(Subscription subscription, NotificationData notificationData);

	void onBufferOverflow(Subscription subscription, UnsignedInteger subscriptionHandle, ExtensionObject[] events);
}
