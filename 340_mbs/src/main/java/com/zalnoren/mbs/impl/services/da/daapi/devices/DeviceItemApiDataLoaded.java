/*
 * Holds the data for an item that was loaded rather than created. Callers must call set() with the
 * UID, name, tags and API attributes, then call createItemAttributes to build the internal
 * attributes. create() always throws, so the base creation steps and the stub hooks never run. The
 * API device manager is null, so no UID uniqueness checks are possible here.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;

import java.util.HashMap;
import java.util.Set;

public class DeviceItemApiDataLoaded extends DeviceItemApiData {

	private HomeDeviceSpiInternal deviceSpiInternal;

	private DeviceClassObjectSpiInternal dcoSpiInternal;

	private HashMap<String,String> itemUIDs;

	public DeviceItemApiDataLoaded(DAPropertyManager propertyManager,
								   HomeDeviceSpiInternal deviceSpiInternal,
								   DeviceClassObjectSpiInternal dcoSpiInternal,
								   HashMap<String,String> itemUIDs) {
		super(null, propertyManager);
		this.deviceSpiInternal = deviceSpiInternal;
		this.dcoSpiInternal = dcoSpiInternal;
		this.itemUIDs = itemUIDs;
	}

	/**
	 * The values are stored exactly as given; the tags are not wrapped as unmodifiable, unlike in
	 * the base tag creation.
	 */
	public void set(String uid, String name, Set<String> tags, DAPropertyArray<Object> apiAttributes) {
		this.uid = uid;
		this.name = name;
		this.tags = tags;
		this.apiAttributes = apiAttributes;
	}

	public void create() {
		throw new RuntimeException("Internal error - method 'create' must not be invoked");
	}

	protected void createItemUID() {
		// empty implementation
	}

	protected DeviceItems getDeviceItems() {
		return null;
	}

	protected String getDeviceSpiName() {
		return null;
	}

	protected String getDCOSpiName() {
		return null;
	}

	protected Set<String> getAdditionalTags() {
		return null;
	}

	protected Set<String> getSpiTags() {
		return null;
	}

	protected DeviceItemAttributes getDeviceItemAttributes() {
		return null;
	}

	/**
	 * Call this after set(); otherwise apiAttributes is still null when it is passed to the
	 * attribute builder.
	 */
	public void createItemAttributes() { // builds only the internal attributes from the loaded data
		DeviceItemAttributes attributes = new DeviceItemAttributes(propertyManager, itemUIDs, deviceSpiInternal, dcoSpiInternal, apiAttributes);
		attributes.create();
		this.attributes = attributes.getAttributes();
	}

}
