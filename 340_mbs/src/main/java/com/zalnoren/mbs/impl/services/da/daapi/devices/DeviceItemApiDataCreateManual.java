/*
 * Builds the data for a device item of a device that is added manually. Each value is taken in a
 * fixed order of priority: first the DCO adding data, then the optional item descriptor, then a
 * generated or SPI-derived default. The base create() runs the UID step first, so the UID already
 * exists when tags are logged and attributes are built. Every chosen UID is appended to the
 * addingUIDs list shared with the device API data. containsUID also checks that list, so sibling
 * items created in the same adding pass cannot be given the same generated UID.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiAddingData;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DeviceItemApiDataCreateManual extends DeviceItemApiData {

	private DeviceApiDataCreateManual deviceApiData;

	private DeviceItemDescriptorCreate itemDescriptor; // null if no descriptor

	private MappingCreateDataInternal mappingCreateDataInternal; // null if no mapping

	private DeviceClassObjectSpiAddingData dcoSpiData;

	/**
	 * API properties of the device, passed on to the device item attributes.
	 */
	private DAPropertyArray<String> deviceApiProperties;

	/**
	 * Taken from the device API data in the constructor; it supplies the adapter name, SPI UID,
	 * parent device, SPI name and SPI properties used below.
	 */
	private OperationAddSpi operationAddSpi;

	/**
	 * The UIDs collected for the device being added and its device items, taken from the device API data.<br>
	 * It is used for proper UIDs calculation for device items whose creation has not finished yet, i.e. they are not in the DA device manager.
	 */
	private ArrayList<String> addingUIDs;

	public DeviceItemApiDataCreateManual(DAApiDeviceManager apiDeviceManager,
										 DAPropertyManager propertyManager,
										 DeviceApiDataCreateManual deviceApiData,
										 DeviceItemDescriptorCreate itemDescriptor,
										 MappingCreateDataInternal mappingCreateDataInternal,
										 DeviceClassObjectSpiAddingData dcoSpiData,
										 DAPropertyArray<String> deviceApiProperties) {
		super(apiDeviceManager, propertyManager);
		this.deviceApiData = deviceApiData;
		this.itemDescriptor = itemDescriptor;
		this.mappingCreateDataInternal = mappingCreateDataInternal;
		this.dcoSpiData = dcoSpiData;
		this.deviceApiProperties = deviceApiProperties;
		this.operationAddSpi = deviceApiData.getOperationAddSpi();
		this.addingUIDs = deviceApiData.getAddingUIDs();
	}

	/**
	 * The UID comes from the DCO adding data, else from the descriptor, else it is generated.
	 * Generation passes null as the adding operation and describes the device by the adapter name,
	 * SPI UID and parent taken from operationAddSpi. The device UID is passed on only when the
	 * device API data marks it as set by the user.
	 */
	protected void createItemUID() {
		uid = dcoSpiData.getUID();
		if (uid == null) {
			uid = itemDescriptor == null ? null : itemDescriptor.getUID();
			if (uid == null) {
				String userDeviceUID = deviceApiData.isUserUID() ? deviceApiData.getUID() : null;
				String adapterName = operationAddSpi.getAdapterName();
				String deviceSpiUID = operationAddSpi.getSpiUID();
				HomeDeviceSpiInternal parentDeviceSpiInternal = operationAddSpi.getParentDeviceSpiInternal();
				String deviceClass = dcoSpiData.getDeviceClass();
				super.createItemUID(userDeviceUID, null, adapterName, deviceSpiUID, parentDeviceSpiInternal, deviceClass);
			}
		}
		// The UID is recorded even when it came from the DCO data or the descriptor, so later
		// siblings treat it as taken; such given UIDs are not themselves checked for uniqueness.
		addingUIDs.add(uid);
	}

	/**
	 * Makes the generation loop also reject UIDs that are already among the device's own items.
	 */
	protected DeviceItems getDeviceItems() {
		return deviceApiData.getDeviceItems();
	}

	protected boolean containsUID(String uid) {
		return super.containsUID(uid) || addingUIDs.contains(uid);
	}

	/**
	 * A descriptor name wins; otherwise the base falls back to the DCO SPI name and then to the
	 * device SPI name.
	 */
	protected void createItemName() {
		name = itemDescriptor == null ? null : itemDescriptor.getName();
		if (name == null) {
			super.createItemName();
		}
	}

	protected String getDeviceSpiName() {
		return operationAddSpi.getSpiName();
	}

	protected String getDCOSpiName() {
		return dcoSpiData.getName();
	}

	/**
	 * With no mapping, the result is the descriptor tags, or null without a descriptor. With a
	 * mapping but no descriptor, it is the mapping tags. With both, it is their union: descriptor
	 * {a,b} and mapping {b,c} give {a,b,c}, and the base then adds the SPI tags.
	 */
	protected Set<String> getAdditionalTags() {
		if (mappingCreateDataInternal == null) return itemDescriptor == null ? null : itemDescriptor.getTags();

		Set<String> mappingTargetTags = mappingCreateDataInternal.getTags();
		if (DAApiLog.getDebugDevices()) DAApiLog.debugDevices("The following mapping tags for device item '" + uid + "' are part of additional tags - '" + mappingTargetTags + '\'');
		if (itemDescriptor == null) return mappingTargetTags;

		Set<String> descriptorTags = itemDescriptor.getTags();
		HashSet<String> additionalTags = new HashSet<String>(descriptorTags.size() + mappingTargetTags.size());
		additionalTags.addAll(descriptorTags);
		additionalTags.addAll(mappingTargetTags);
		return additionalTags;
	}

	protected Set<String> getSpiTags() {
		return dcoSpiData.getTags();
	}

	/**
	 * The descriptor's API attributes, or null, are combined with the add operation's SPI
	 * properties, the device API properties and the DCO adding attributes.
	 */
	protected DeviceItemAttributes getDeviceItemAttributes() {
		DAPropertyArray<Object> apiAttributes = itemDescriptor == null ? null : itemDescriptor.getApiAttributes();
		return new DeviceItemAttributes(propertyManager, deviceApiData, operationAddSpi.getSpiProperties(), deviceApiProperties, dcoSpiData.getAttributes(), apiAttributes, mappingCreateDataInternal);
	}

}
