/*
 * Rebuilds the data for an item that already exists. The UID, name, tags and API attributes are
 * copied straight from the item's kernel, and only the internal attributes are rebuilt. create()
 * is overridden, so the base sequence and the stub hooks below are not reached from it. Both
 * managers are null here, so the attribute builder receives a null property manager.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;

import java.util.HashMap;
import java.util.Set;

public class DeviceItemApiDataExistingDeviceItem extends DeviceItemApiData {

	private FunctionalItemKernel kernel;

	public DeviceItemApiDataExistingDeviceItem(FunctionalItemImpl item) {
		super(null, null);
		this.kernel = item.kernel;
	}

	/**
	 * The API attributes must be assigned before createItemAttributes runs, because that step
	 * passes them on.
	 */
	public void create() {
		// UID
		uid = kernel.getUID();

		// name
		name = kernel.getName();

		// tags
		tags = kernel.getTags();

		// API attributes
		apiAttributes = kernel.getApiAttributes();

		// internal attributes
		createItemAttributes();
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

	private void createItemAttributes() { // builds only the internal attributes from the existing item's kernel
		// The item UID map comes from the item's device, and the SPI device and DCO are reached
		// through the kernel's DCO.
		HashMap<String, String> itemUIDs = kernel.getDevice().getDeviceItems().getItemUIDs();
		DeviceClassObjectSpiInternal dcoSpiInternal = kernel.getDCOInternal().getDeviceClassObjectSpiInternal();
		HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
		DeviceItemAttributes attributes = new DeviceItemAttributes(propertyManager, itemUIDs, deviceSpiInternal, dcoSpiInternal, apiAttributes);
		attributes.create();
		this.attributes = attributes.getAttributes();
	}

}
