/*
 * Ties a gateway data subscription to one client-library Subscription on the adapter's UaClient
 * and forwards data changes to registered listeners. The state runs NotStarted to Started when the
 * first listener is added. It goes back to Stopped when the last listener leaves, and it can
 * restart later. The first start registers one monitored item per node and records which gateway
 * node UUID each server NodeId belongs to. onNotificationData resolves each change by its client
 * handle to a monitored item, and notifySubscribers turns the items into PDataValues through the
 * adapter. onDelete stops the subscription, tells listeners and removes it from the client.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.client.MonitoredDataItem;
import com.galbevo.ua.client.MonitoredEventItem;
import com.galbevo.ua.client.Subscription;
import com.galbevo.ua.client.SubscriptionNotificationListener;
import com.galbevo.ua.client.UaClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DiagnosticInfo;
import org.opcfoundation.ua.builtintypes.ExtensionObject;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.Attributes;
import org.opcfoundation.ua.core.DataChangeNotification;
import org.opcfoundation.ua.core.MonitoredItemNotification;
import org.opcfoundation.ua.core.MonitoringMode;
import org.opcfoundation.ua.core.NotificationData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OPCUASubscription implements IDataSubscription, SubscriptionNotificationListener {
    private UUID id;
    private String name;
    private int updateInterval;    

    private OPCUAMachineAdapterImpl machineAdapter;
    private List<OPCUADataNode> opcUaDataNodes = new ArrayList<OPCUADataNode>();
    private List<IDataSubscriptionListener> subscribers = new ArrayList<IDataSubscriptionListener>();
    /**
     * Filled by the first start(). If two nodes share a server NodeId, the later node's UUID wins.
     */
    private Map<NodeId, UUID> nodeIdtoUUID = new HashMap<>();
    
    private DataSubscriptionState state = DataSubscriptionState.NotStarted;
    /**
     * One library subscription per instance, kept across stop and restart so its monitored items
     * are not rebuilt.
     */
    protected Subscription opcUaClientSubscription = new Subscription();
    protected static final Logger _logger = LoggerFactory.getLogger(OPCUAMachineAdapterImpl.class);
    
    /**
     * A new subscription gets a random id, and its name defaults to that id as a string.
     */
    public OPCUASubscription(OPCUAMachineAdapterImpl machineAdapter) {
        if (machineAdapter == null) {
            throw new IllegalArgumentException();
        }
       this.machineAdapter = machineAdapter; 
       this.id = UUID.randomUUID();
       this.name = this.id.toString();
    }

    /**
     * Id, interval and name come from the given subscription, so the copy keeps its identity. Each
     * node is rebuilt under this adapter's id.
     */
    public OPCUASubscription(OPCUAMachineAdapterImpl machineAdapter,
            IDataSubscription subscription) {
        this(machineAdapter);
        id = subscription.getId();
        updateInterval = subscription.getUpdateInterval();
        name = subscription.getName();
        for (PDataNode node : subscription.getSubscriptionNodes()) {
            // Copied OPC UA nodes keep their string id and server NodeId, which start() monitors.
            OPCUADataNode newNode = new OPCUADataNode(machineAdapter.getId(), node);
            opcUaDataNodes.add(newNode);
        }
    }

    @Deprecated
    public OPCUASubscription(OPCUAMachineAdapterImpl machineAdapter, int interval, List<OPCUADataNode> nodes) {
        this(machineAdapter);
        updateInterval = interval;
        // The caller's list is kept by reference, so later changes to it change the nodes that
        // start() monitors.
        opcUaDataNodes = nodes;
    }

    public OPCUASubscription(OPCUAMachineAdapterImpl machineAdapter, String name, int interval, List<OPCUADataNode> nodes) {
        this(machineAdapter);
        this.name = name;
        updateInterval = interval;
        // As with the other list constructor, the list is shared, not copied.
        opcUaDataNodes = nodes;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
	public int getUpdateInterval() {
		return updateInterval;
	}

    @Override
	public List<PDataNode> getSubscriptionNodes() {
		// Returns a copy, so callers cannot change the monitored node list through it.
		return new ArrayList<PDataNode>(opcUaDataNodes);
	}
	
    protected void notifySubscribers(List<MonitoredDataItem> changedItems) {
    	List<PDataValue> pValues = new ArrayList<PDataValue>();
        for (MonitoredDataItem dataItem: changedItems) {
        	// The NodeId-to-UUID map set up in start() gives the gateway node id for each changed
        	// item.
        	pValues.add(machineAdapter.toPDataValue(nodeIdtoUUID.get(dataItem.getNodeId()), dataItem.getValue()));
        }
        
        // Every listener receives the same list of values for one notification batch.
        for (IDataSubscriptionListener listener: subscribers) {
            listener.onDataUpdate(machineAdapter, pValues);
        }
    }
    
	public void start() throws ServiceException, StatusException {
		// The publishing interval is applied on every start, so a changed interval takes effect at
		// restart.
		opcUaClientSubscription.setPublishingInterval(updateInterval);
        // Items and the listener are added only from NotStarted, so a restart from Stopped does
        // not add duplicates.
        if (state == DataSubscriptionState.NotStarted) {
        for (OPCUADataNode node : opcUaDataNodes) {
        	MonitoredDataItem monitoredItem = new MonitoredDataItem(node.getServerNodeId(), Attributes.Value, MonitoringMode.Reporting);
        	nodeIdtoUUID.put(node.getServerNodeId(), node.getNodeId());
        	opcUaClientSubscription.addItem(monitoredItem);
        }
        opcUaClientSubscription.addNotificationListener(this);
        }

        // The adapter's client must already exist, for example after connect; otherwise this
        // dereferences null.
        UaClient opcUaClient = machineAdapter.getOpcUaClient().getUaClient();
        // The subscription is added to the client only when the client does not already hold it by
        // id.
        if (!opcUaClient.hasSubscription(opcUaClientSubscription.getSubscriptionId())) {
        	opcUaClient.addSubscription(opcUaClientSubscription);
        }
        
        // Start and stop pair beginUpdate with endUpdate; monitored items and this listener are
        // added only on the first start.
        opcUaClientSubscription.beginUpdate();
        state = DataSubscriptionState.Started;
	}

	public void stop() throws ServiceException {
        // Runs regardless of the current state and always marks the subscription Stopped.
        opcUaClientSubscription.endUpdate();
        state = DataSubscriptionState.Stopped;
	}

	/**
	 * Listeners are told about the deletion before the subscription is removed from the client.
	 * They stay in the list afterwards.
	 */
	public void onDelete() throws ServiceException {
		if (state == DataSubscriptionState.Started) {
			stop();
		}
		// notify subscribers, subscription is deleted
		for (IDataSubscriptionListener subscriber : subscribers) {
			subscriber.onSubscriptionDelete(machineAdapter, id);
		}
        UaClient opcUaClient = machineAdapter.getOpcUaClient().getUaClient();
        opcUaClient.removeSubscription(opcUaClientSubscription);
	}

	public DataSubscriptionState getState() {
		return state;
	}

	/**
	 * A duplicate listener is ignored. A new one starts the subscription when it is NotStarted or
	 * Stopped. A start failure is only logged, which leaves the listener registered and the state
	 * unchanged.
	 */
	public synchronized void addDataSubscriptionListener(IDataSubscriptionListener subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
            if (state != DataSubscriptionState.Started) {
            	try {
					start();
				} catch (StatusException e) {	
		            _logger.error("Error on starting subscription.", e);
				} catch (ServiceException e) {
		            _logger.error("Error on starting subscription.", e);
				}
            }
        }
		
	}

	/**
	 * Stops only when the removed listener was the last one and the subscription is running.
	 */
	public synchronized void removeDataSubscriptionListener(IDataSubscriptionListener subscriber) {
        if (subscribers.contains(subscriber)) {
            subscribers.remove(subscriber);
            if (state == DataSubscriptionState.Started && subscribers.isEmpty()) {
            	try {
					stop();
				} catch (ServiceException e) {
		            _logger.error("Error on stopping subscription.", e);
				}
            }
        }
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<IDataSubscriptionListener> getDataSubscriptionListeners() {
		return subscribers;
	}
	
    /**
     * Left empty; values arrive through onNotificationData instead.
     */
    @Override
	public void onDataChange(Subscription subscription, MonitoredDataItem item, DataValue newValue) {
	}

	@Override
	public void onError(Subscription subscription, Object notification, Exception exception) {
	}

	@Override
	public void onEvent(Subscription subscription, MonitoredEventItem item, Variant[] eventFields) {
	}

	@Override
	public long onMissingData(UnsignedInteger lastSequenceNumber, long sequenceNumber, long newSequenceNumber, StatusCode serviceResult) {
		// Always returns 0.
		return 0;
	}

	@Override
	public void onStatusChange(Subscription subscription, StatusCode oldStatus, StatusCode newStatus, DiagnosticInfo diagnosticInfo) {
	}
    
	@Override
	public void onNotificationData(Subscription subscription, NotificationData notificationData) {
		// Only data-change notifications are handled; other notification kinds are ignored.
		if (notificationData instanceof DataChangeNotification) {
			List<MonitoredDataItem> values = new ArrayList<>();
			DataChangeNotification dataChangeNotification = (DataChangeNotification)notificationData;
			for (MonitoredItemNotification notification : dataChangeNotification.getMonitoredItems()) {
				try {
					// The client handle identifies the monitored item. Its value is read later in
					// notifySubscribers, rather than the value carried in this notification. Items
					// that cannot be found are logged and skipped, and the rest are still
					// forwarded.
					MonitoredDataItem item = (MonitoredDataItem)opcUaClientSubscription.getItem(notification.getClientHandle());
					values.add(item);
				} catch (StatusException e) {
		            _logger.error("Error on notification data.", e);
				}
			}
			notifySubscribers(values);
		}
	}

	/**
	 * Left empty, so buffer overflows are not reported.
	 */
	@Override
	public void onBufferOverflow(Subscription subscription, UnsignedInteger subscriptionHandle, ExtensionObject[] events) {		
	}
}
