/*
 * Builds the data for a new device item on a device that the API already holds. The device's items
 * are read once in the constructor. They serve both as the UID uniqueness scope and as the source
 * for the item attributes. Name and tags come only from the SPI device and its DCO.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;

import java.util.Set;

public class DeviceItemApiDataExistingDevice extends DeviceItemApiData {

	private DeviceImpl device;

	private DeviceItems deviceItems;

	private HomeDeviceSpiInternal deviceSpiInternal;

	private DeviceClassObjectSpiInternal dcoSpiInternal;

	public DeviceItemApiDataExistingDevice(DAApiDeviceManager apiDeviceManager,
										   DAPropertyManager propertyManager,
										   DeviceImpl device,
										   HomeDeviceSpiInternal deviceSpiInternal,
										   DeviceClassObjectSpiInternal dcoSpiInternal) {
		super(apiDeviceManager, propertyManager);
		this.device = device;
		this.deviceItems = device.getDeviceItems();
		this.deviceSpiInternal = deviceSpiInternal;
		this.dcoSpiInternal = dcoSpiInternal;
	}

	/**
	 * A DCO UID is used as given. Otherwise a UID is generated with no adding operation, passing
	 * the device UID only if the user set it. The loop rejects UIDs already held by this device's
	 * items or known to the manager.
	 */
	protected void createItemUID() {
		uid = dcoSpiInternal.getUID(); // highest priority
		if (uid == null) {
			String userDeviceUID = device.isUserUID() ? device.getUID() : null;
			String deviceClass = dcoSpiInternal.getDeviceClass();
			super.createItemUID(userDeviceUID, null, deviceSpiInternal, deviceClass);
		}
	}

	protected DeviceItems getDeviceItems() {
		return deviceItems;
	}

	protected String getDeviceSpiName() {
		return deviceSpiInternal.getSpiName();
	}

	protected String getDCOSpiName() {
		return dcoSpiInternal.getName();
	}

	protected Set<String> getAdditionalTags() {
		return null;
	}

	protected Set<String> getSpiTags() {
		return dcoSpiInternal.getTags();
	}

	protected DeviceItemAttributes getDeviceItemAttributes() {
		return new DeviceItemAttributes(propertyManager, deviceItems, deviceSpiInternal, dcoSpiInternal);
	}

}
