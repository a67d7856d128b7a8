/*
 * Stand-in for the OPC UA client SDK, not served: only what the OPC UA machine adapter calls, over the in-process
 * stand-in server (standin.opcua.OpcUaServer).
 */
package com.galbevo.ua.client;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.core.MonitoringMode;

/** Monitors one attribute of a node; holds the last value the server reported. */
public class MonitoredDataItem extends MonitoredItem {

	private final NodeId nodeId;
	private final UnsignedInteger attributeId;
	private final MonitoringMode monitoringMode;
	private volatile DataValue value;

	public MonitoredDataItem(NodeId nodeId, UnsignedInteger attributeId, MonitoringMode monitoringMode) {
		this.nodeId = nodeId;
		this.attributeId = attributeId;
		this.monitoringMode = monitoringMode;
	}

	public NodeId getNodeId() {
		return nodeId;
	}

	public DataValue getValue() {
		return value;
	}

	void setValue(DataValue value) {
		this.value = value;
	}
}
