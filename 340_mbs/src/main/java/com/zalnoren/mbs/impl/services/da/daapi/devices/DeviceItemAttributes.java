/*
 * Merges four attribute sources of a device item into one property array and can add a nested
 * "mapping" entry that points to the item this one is mapped from. Each constructor gathers the
 * device SPI properties, device API properties, device class object SPI attributes and item API
 * attributes from different holders, then calls one of the initMapping overloads to resolve the
 * mapping source. The merged array exists only after create() runs; until then getAttributes
 * returns null. The mapping entry is written only when a source item UID was found.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingDCOSpiDataInternal;

import java.util.HashMap;

/**
 * This class is responsible for merging different attributes like 
 * device SPI properties, device API properties, device class 
 * object SPI attributes and item API attributes.
 */
public class DeviceItemAttributes {	
	/**
	 * Used only in create, to store the nested mapping map inside the merged array.
	 */
	private DAPropertyManager propertyManager;
	private DAPropertyArray<String> deviceSpiProperties;
	private DAPropertyArray<String> deviceApiProperties;
	private DAPropertyArray<Object> spiAttributes;
	private DAPropertyArray<Object> apiAttributes;
	/**
	 * The three mapping fields stay null when no mapping source is resolved, and create checks
	 * only mappingSourceUID to decide whether to write the mapping entry.
	 */
	private String mappingUID;
	private String mappingSourceClassName;
	private String mappingSourceUID;
	/**
	 * Result of create; null until create has been called.
	 */
	private DAPropertyArray<Object> attributes;
	
	/**
	 * Takes the four sources ready-made; any of them may be null, and create then skips it.
	 */
	public DeviceItemAttributes(DAPropertyManager propertyManager,
			DeviceApiData deviceApiData, 
			DAPropertyArray<String> deviceSpiProperties, 
			DAPropertyArray<String> deviceApiProperties, 
			DAPropertyArray<Object> spiAttributes, 
			DAPropertyArray<Object> apiAttributes, 
			MappingCreateDataInternal mappingCreateDataInternal) {
		this.propertyManager = propertyManager;
		this.deviceSpiProperties = deviceSpiProperties;
		this.deviceApiProperties = deviceApiProperties;
		this.spiAttributes = spiAttributes;
		this.apiAttributes = apiAttributes;
		initMapping(mappingCreateDataInternal, deviceApiData);
	}
	
	/**
	 * Device API properties are left null when the SPI device has no device internal, and no item
	 * API attributes are used.
	 */
	public DeviceItemAttributes(DAPropertyManager propertyManager, DeviceApiData deviceApiData, 
			HomeDeviceSpiInternal deviceSpiInternal, DeviceClassObjectSpiInternal dcoSpiInternal, 
			MappingCreateDataInternal mappingCreateDataInternal) {
		this.propertyManager = propertyManager;
		this.deviceSpiProperties = deviceSpiInternal.getSpiProperties();
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		this.deviceApiProperties = deviceInternal == null ? 
				null : deviceInternal.getApiProperties();
		this.spiAttributes = dcoSpiInternal.getAttributes();
		this.apiAttributes = null;
		initMapping(mappingCreateDataInternal, deviceApiData);
	}
	
	/**
	 * Resolves the mapping source through a map of item UIDs keyed by initial device class object
	 * UID.
	 */
	public DeviceItemAttributes(DAPropertyManager propertyManager,
			HashMap<String, String> itemUIDs, 
			HomeDeviceSpiInternal deviceSpiInternal, 
			DeviceClassObjectSpiInternal dcoSpiInternal, 
			DAPropertyArray<Object> apiAttributes) {
		this.propertyManager = propertyManager;
		this.deviceSpiProperties = deviceSpiInternal.getSpiProperties();
		this.deviceApiProperties = deviceSpiInternal.getDeviceInternal().getApiProperties();
		this.spiAttributes = dcoSpiInternal.getAttributes();
		this.apiAttributes = apiAttributes;
		initMapping(dcoSpiInternal, itemUIDs);
	}
	
	/**
	 * Like the item-UID constructor but finds the mapping source among the device's items, and has
	 * no item API attributes.
	 */
	public DeviceItemAttributes(DAPropertyManager propertyManager,
			DeviceItems deviceItems, 
			HomeDeviceSpiInternal deviceSpiInternal, 
			DeviceClassObjectSpiInternal dcoSpiInternal) {
		this.propertyManager = propertyManager;
		this.deviceSpiProperties = deviceSpiInternal.getSpiProperties();
		this.deviceApiProperties = deviceSpiInternal.getDeviceInternal().getApiProperties();
		this.spiAttributes = dcoSpiInternal.getAttributes();
		this.apiAttributes = null;
		initMapping(dcoSpiInternal, deviceItems);
	}
	
	/**
	 * Starts from the API-side device and takes the item API attributes from the given kernel, so
	 * a rebuild reflects attributes just changed on that kernel.
	 */
	public DeviceItemAttributes(DAPropertyManager propertyManager,
			DeviceItems deviceItems, 
			HomeDeviceInternal deviceInternal, 
			DeviceClassObjectSpiInternal dcoSpiInternal, FunctionalItemKernel item) {

		this.propertyManager = propertyManager;
		this.deviceSpiProperties = deviceInternal.getDeviceSpiInternal().getSpiProperties();
		this.deviceApiProperties = deviceInternal.getApiProperties();
		this.spiAttributes = dcoSpiInternal.getAttributes();
		this.apiAttributes = item.getApiAttributes();
		initMapping(dcoSpiInternal, deviceItems);
	}
	
	/**
	 * Class name and mapping UID are set before the source item lookup, so if the items data has
	 * no entry for that class, they stay set while mappingSourceUID stays null and create writes
	 * no mapping entry.
	 */
	private void initMapping(MappingCreateDataInternal mappingCreateDataInternal, DeviceApiData deviceApiData) {
		if (mappingCreateDataInternal == null) {
			return;
		}
		this.mappingSourceClassName = mappingCreateDataInternal.getSourceClassName();
		this.mappingUID = mappingCreateDataInternal.getMappingSourceInternal().getMappingUID();
		DeviceItemApiData sourceItemData = deviceApiData.getItemsApiData()
				.get(mappingSourceClassName);
		if (sourceItemData == null) {
			return;
		}
		this.mappingSourceUID = sourceItemData.getUID();
	}
	
	/**
	 * Rebuilds the source's initial DCO UID from its SPI device and interface name and looks it up
	 * in itemUIDs; a null map or a missing key leaves all mapping fields null.
	 */
	private void initMapping(DeviceClassObjectSpiInternal dcoSpiInternal, HashMap<String, String> itemUIDs) {
		MappingDCOSpiDataInternal mappingDCOSpiDataInternal = dcoSpiInternal.getMappingDCOSpiDataInternal();
		DeviceClassObjectSpiInternal sourceDCOSpiInternal = mappingDCOSpiDataInternal == null ? null : 
				mappingDCOSpiDataInternal.getSourceDeviceClassObjectSpiInternal();
		if (sourceDCOSpiInternal == null) {
			return;
		}
		String sourceInitialDCOUID = DAApiUtility.createInitialDCOUID(
				sourceDCOSpiInternal.getDeviceSpiInternal(), 
				sourceDCOSpiInternal.getDCInterface().getName());
		mappingSourceUID = itemUIDs == null ? null : itemUIDs.get(sourceInitialDCOUID);
		if (mappingSourceUID == null) {
			return;
		}
		// Mapping UID and class are set only after the source UID was found, so all three fields
		// are either all set or all null here.
		mappingUID = mappingDCOSpiDataInternal.getMappingUID();
		mappingSourceClassName = sourceDCOSpiInternal.getDeviceClass();
	}
	
	/**
	 * Finds the source item among deviceItems by its device class object; when no such item
	 * exists, no mapping field is set.
	 */
	private void initMapping(DeviceClassObjectSpiInternal dcoSpiInternal, DeviceItems deviceItems) {
		MappingDCOSpiDataInternal mappingDCOSpiIDataInternal = dcoSpiInternal.getMappingDCOSpiDataInternal();
		DeviceClassObjectSpiInternal sourceDCOSpiInternal = mappingDCOSpiIDataInternal == null ? null : 
				mappingDCOSpiIDataInternal.getSourceDeviceClassObjectSpiInternal();
		if (sourceDCOSpiInternal == null) {
			return;
		}
		FunctionalItemImpl sourceItem = deviceItems.getItem(
				sourceDCOSpiInternal.getDeviceClassObjectInternal());
		if (sourceItem == null) {
			return;
		}
		mappingUID = mappingDCOSpiIDataInternal.getMappingUID();
		mappingSourceClassName = sourceDCOSpiInternal.getDeviceClass();
		mappingSourceUID = sourceItem.getUID();
	}
	
	public DAPropertyArray<Object> getAttributes() {
		return attributes;
	}
	
	public DAPropertyArray<Object> getApiAttributes() {
		return apiAttributes;
	}
	
	/**
	 * Rebuilds the array from scratch on every call, adding device SPI properties, DCO SPI
	 * attributes, device API properties and item API attributes in that order, then the mapping
	 * entry.
	 */
	public void create() {
		attributes = new DAPropertyArray<Object>(4);
		if (deviceSpiProperties != null) {
			attributes.putAll(deviceSpiProperties);
		}
		if (spiAttributes != null) {
			attributes.putAll(spiAttributes);
		}
		if (deviceApiProperties != null) {
			attributes.putAll(deviceApiProperties);
		}
		if (apiAttributes != null) {
			attributes.putAll(apiAttributes);
		}
		if (mappingSourceUID != null) {
			// Capacity 3 with load factor 1 is rounded up to 4 buckets with threshold 4, so the
			// three entries fit without a resize.
			HashMap<String, String> mappingAttributes = new HashMap<String, String>(3, 1);
			mappingAttributes.put("mapping.uid", mappingUID);
			mappingAttributes.put("source.class", mappingSourceClassName);
			mappingAttributes.put("source.uid", mappingSourceUID);
			propertyManager.put(attributes, "mapping", mappingAttributes);
		}
	}
}
