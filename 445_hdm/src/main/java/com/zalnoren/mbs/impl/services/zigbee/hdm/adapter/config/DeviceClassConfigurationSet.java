/*
 * Represents one device class configuration node. The constructor reads the required device.class
 * name and the optional device.class.type, then turns each child node into a
 * DeviceClassConfigurationEntry kept in child order. Two query methods scan those entries by name
 * prefix and endpoint: one collects an order value for the class, and the other decides whether
 * the class is disabled for a set of cluster ids.
 */
package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.config;

import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceClassUtils;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.config.DeviceClassConfiguration;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceClassConfigurationSet {
	private final String name;
	private final String deviceClassName;
	private final String deviceClassType;
	private final List<DeviceClassConfiguration> dcConfigs;
	
	public DeviceClassConfigurationSet(String[] parent, 
					ConfigNode node) throws CftException {
		this.dcConfigs = new LinkedList<>();
		this.name = node.getName();
		deviceClassName = (String)node.getProperty(
							"device.class");
		// A node without device.class is rejected with a CftException carrying the node's path
		// from extendPath. device.class.type has no such check and may stay null.
		if (deviceClassName == null) {
			throw new CftException("ZigBeeDeviceConfiguration", 
							ZigBeeDeviceConfigurable.extendPath(parent, node), 
							"Missing device.class!", null, null);
		}
		deviceClassType = (String)node.getProperty(
							"device.class.type");
		Iterator dcConfigIterator = node.children().iterator();
		
		// Each child node represents DeviceClassConfigurationEntry
		while (dcConfigIterator.hasNext()) {
			ConfigNode dcConfigNode = (ConfigNode) dcConfigIterator.next();
			DeviceClassConfigurationEntry dcConfigEntry = 
					new DeviceClassConfigurationEntry(dcConfigNode);
			dcConfigs.add(dcConfigEntry);
		}
	}
	
	public String getName() {
		return name;
	}

	public String getDeviceClassName() {
		return deviceClassName;
	}

	public String getDeviceClassType() {
		return deviceClassType;
	}
	
	public List<DeviceClassConfiguration> getDeviceClassConfigurations() {
		return dcConfigs;
	}
	
	/**
	 * Counts only entries whose names start with DeviceClassOrder and whose endpoint equals the
	 * argument. Each match is stored under this set's device class name, so the result has at most
	 * one key and a later match overwrites an earlier one. Example: DeviceClassOrderA {endpoint=1,
	 * order=5} then DeviceClassOrderB {endpoint=1, order=7}, called with 1, yields {class name:
	 * 7}; called with 2, it yields an empty map.
	 */
	public Map<String, Integer> getDeviceClassOrders(int endpoint) {
		Map<String, Integer> orders = new HashMap<>();
		
		Iterator iConfig = getDeviceClassConfigurations().iterator();
		while (iConfig.hasNext()) {
			DeviceClassConfiguration dcConfig = 
				(DeviceClassConfiguration) iConfig.next();
			if (dcConfig.getName().startsWith(
					"DeviceClassOrder")) {
				Map props = dcConfig.getProperties();
				if (DeviceClassUtils.intValue((Integer) props.get(
						"endpoint")) ==
						endpoint) {
					orders.put(getDeviceClassName(), (Integer) props.get(
							"order"));
				}
			}
		}
		
		return orders;
	}
	
	/**
	 * Returns true at the first entry named Disable... whose endpoint is present and equal to the
	 * argument. That entry must either have no clusterId, which disables the whole endpoint, or
	 * have one that ByteUtils.contains finds in clusterIds. Example: Disable1 {endpoint=2} makes
	 * any call with endpoint 2 return true, while Disable2 {endpoint=2, clusterId=6} alone needs 6
	 * in clusterIds.
	 */
	public boolean isDeviceClassDisabled(int endpoint, int[] clusterIds) {
		Iterator iConfig = getDeviceClassConfigurations().iterator();
		while (iConfig.hasNext()) {
			DeviceClassConfiguration dcConfig = 
				(DeviceClassConfiguration) iConfig.next();
			if (dcConfig.getName().startsWith(
					"Disable")) {
				Map props = dcConfig.getProperties();
				Integer iEndpoint = (Integer)props.get(
						"endpoint");
				// An entry without an endpoint never matches here.
				if (iEndpoint != null && 
						iEndpoint.intValue() == endpoint) {
					
					Integer iClusterId = (Integer)props.get(
						"clusterId");
					if (iClusterId == null || 
							ByteUtils.contains(iClusterId, clusterIds)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
			
		sb.append("DeviceClassConfigurationSet: ");
		sb.append(this.getName());
		sb.append("\n");
		
		sb.append("\tDevice Class Name:");
		sb.append(this.getDeviceClassName());
		sb.append("\n");
		
		// The type line is left out when the node had no device.class.type.
		if (this.getDeviceClassType() != null) {
			sb.append("\tDevice Class Type:");
			sb.append(this.getDeviceClassType());
			sb.append("\n");
		}
		
		sb.append("\tDevice Class Configurations:");
		sb.append("\n");
		Iterator iter = dcConfigs.iterator();
		while (iter.hasNext()) {
			sb.append(iter.next());
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
