/*
 * Builds the data for a device item of a SPI device that is being added or re-added without a
 * descriptor, using the device API data, the adding operation, the SPI device and its DCO. The
 * name, tags and attributes come only from the SPI side. Subclasses such as the automatic-creation
 * variant add mapping tags and their own UID bookkeeping on top of these hooks.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;

import java.util.HashMap;
import java.util.Set;

public class DeviceItemApiDataDeviceData extends DeviceItemApiData { // does not have a device item descriptor

	protected DeviceApiData deviceApiData;

	protected OperationAddingSpiDevice operationAdding;

	protected HomeDeviceSpiInternal deviceSpiInternal;

	protected DeviceClassObjectSpiInternal dcoSpiInternal;

	public DeviceItemApiDataDeviceData(DAApiDeviceManager apiDeviceManager,
									   DAPropertyManager propertyManager,
									   DeviceApiData deviceApiData,
									   OperationAddingSpiDevice operationAdding,
									   HomeDeviceSpiInternal deviceSpiInternal,
									   DeviceClassObjectSpiInternal dcoSpiInternal) {
		super(apiDeviceManager, propertyManager);
		this.deviceApiData = deviceApiData;
		this.operationAdding = operationAdding;
		this.deviceSpiInternal = deviceSpiInternal;
		this.dcoSpiInternal = dcoSpiInternal;
	}

	/**
	 * A previously stored UID is reused through the device's item UID map, keyed by an initial DCO
	 * UID built from the SPI device and the DC interface name. Only when neither source gives a
	 * UID does the base counter loop generate one.
	 */
	protected void createItemUID() {
		uid = dcoSpiInternal.getUID(); // highest priority
		if (uid == null) {
			HashMap<String,String> itemUIDs = deviceApiData.getItemUIDs();
			if (itemUIDs != null) {
				String initialDCOUID = DAApiUtility.createInitialDCOUID(deviceSpiInternal, dcoSpiInternal.getDCInterface().getName());
				uid = itemUIDs.get(initialDCOUID);
			}

			if (uid == null) {
				String userDeviceUID = deviceApiData.isUserUID() ? deviceApiData.getUID() : null;
				String deviceClass = dcoSpiInternal.getDeviceClass();
				super.createItemUID(userDeviceUID, operationAdding, deviceSpiInternal, deviceClass);
			}
		}
	}

	/**
	 * With null, generated UIDs are checked only through containsUID, meaning the manager plus any
	 * lists that subclasses add.
	 */
	protected DeviceItems getDeviceItems() {
		return null;
	}

	protected String getDeviceSpiName() {
		return deviceSpiInternal.getSpiName();
	}

	protected String getDCOSpiName() {
		return dcoSpiInternal.getName();
	}

	/**
	 * With null, the item gets only the DCO SPI tags, or the shared empty set when there are none.
	 */
	protected Set<String> getAdditionalTags() {
		return null;
	}

	protected Set<String> getSpiTags() {
		return dcoSpiInternal.getTags();
	}

	protected DeviceItemAttributes getDeviceItemAttributes() {
		// Receives the item UID map instead of the device API data, and null for the last
		// argument.
		return new DeviceItemAttributes(propertyManager, deviceApiData.getItemUIDs(), deviceSpiInternal, dcoSpiInternal, null);
	}

}
