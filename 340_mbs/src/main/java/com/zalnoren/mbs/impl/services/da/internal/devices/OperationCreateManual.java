/*
 * Adds a device built from a descriptor and item descriptor data; init must be called before
 * addHomeDevice. addHomeDevice opens an adding phase for the descriptor's adapter. That phase is
 * closed by its own finally when registration fails before deviceAdded, or by processFinally
 * afterwards, so each path closes it once. process lets every API manager build and check its own
 * data, completes the SPI add with a copy of the properties, and builds, stores and announces the
 * HomeDeviceInternal. On failure, a device already added is removed again and the SPI device is
 * taken off the adapter.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.DACore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OperationCreateManual<D extends HomeDeviceDescriptorInternal> extends OperationCreate {

	protected D descriptor;
	protected HashMap<String, DeviceItemDescriptorCreateData> itemDescriptorData;
	private HashMap<String, Object> deviceSpiProperties;
	private HashMap<String, Object> addingProperties;
	private HashMap<ApiDeviceManager, Object> apiDeviceData;
	
	private boolean isConfigured;
	private boolean isAdded;
	


	/* --------------------------------------------------Init-------------------------------------------------------------- */
	
	public void init(D descriptor, HashMap<String, DeviceItemDescriptorCreateData> itemDescriptorData, HashMap<String, Object> deviceSpiProperties, boolean isConfigured) {
		this.descriptor = descriptor;
		this.itemDescriptorData = itemDescriptorData;
		this.deviceSpiProperties = deviceSpiProperties;
		// A shallow copy is kept for the SPI add, or null when there are no properties.
		this.addingProperties = deviceSpiProperties.isEmpty() ? null : (HashMap<String, Object>) deviceSpiProperties.clone();
		this.isConfigured = isConfigured;
		this.isAdded = false;
	}
		
		
	/* ---------------------------------------------------GET----------------------------------------------------------- */

	public D getDescriptor() {
		return descriptor;
	}

	
	/* ----------------------------------------------------Operations---------------------------------------------------------- */

	public void addHomeDevice(AdapterInternal adapterInternal, Map<String, ?> deviceProperties) {
		spiDeviceManager.addingRemovingDeviceBegin(descriptor.getAdapter());
		
		boolean hasToRemoveLock = true;
		try {
			adapterName = descriptor.getAdapter();
			operationAddSpi = spiDeviceManager.addHomeDevice(adapterInternal, adapterName, deviceSpiProperties, deviceProperties);
			
			// From here on, processFinally, run by the finally block in deviceAdded, closes the
			// adding phase instead.
			hasToRemoveLock = false;
			this.deviceAdded();
		} finally {
			if (hasToRemoveLock)
				spiDeviceManager.addingRemovingDeviceFinish(descriptor.getAdapter());
		}
	}
	
	@Override
	protected void prepareDeviceAdding() {
		spiDeviceManager.prepareDeviceAdding(operationAddSpi, adapterName, itemDescriptorData);
	}


	protected void createApiData() {
		ArrayList<ApiDeviceManager> apiDeviceManagers = deviceManager.getApiDeviceManagers();
		// A capacity equal to the manager count with load factor 1 holds all entries without
		// rehashing.
		this.apiDeviceData = new HashMap<ApiDeviceManager, Object> (apiDeviceManagers.size(), 1f);
		
		for (int i = apiDeviceManagers.size(); i-- > 0;) {
			ApiDeviceManager apiDeviceManager = apiDeviceManagers.get(i);
			Object apiData = apiDeviceManager.getOperationCreateManualApiData(this);
			apiDeviceData.put(apiDeviceManager, apiData);
		}
	}

	protected void process() {		
		createApiData();
		// If any manager rejects its data, deviceInternal is cleared so the failure handling does
		// not invalidate a device, and isAdded is still false so no removal follows.
		try {
			for (Map.Entry<ApiDeviceManager, Object> entry : apiDeviceData.entrySet())
				entry.getKey().checkOperationCreateManualApiData(entry.getValue());
		} catch (IllegalArgumentException ex) {
			deviceInternal = null;
			throw ex;
		}
		
		spiDeviceManager.deviceAdded(operationAddSpi, addingProperties, null, false, true, false, false);
		deviceSpiInternal = operationAddSpi.getHomeDeviceSpiInternal();
		
		boolean hasToCreateEvent = (da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping();
		
		// Set before the device object is built, so a later failure in this method makes
		// processException call deviceRemovedInternal.
		isAdded = true;

		deviceInternal = new HomeDeviceInternal(deviceManager, 
			deviceSpiInternal, 
			descriptor.getName(), 
			descriptor.getVendor(), 
			descriptor.getVersion(), 
			descriptor.getType(), 
			descriptor.getAdditionalProperties(), 
			true, 
			isConfigured
		);

		// Each manager receives back the data it produced in createApiData, in map iteration
		// order.
		for (Map.Entry<ApiDeviceManager, Object> entry : apiDeviceData.entrySet())
			entry.getKey().deviceAdded(this, deviceInternal, deviceSpiInternal, entry.getValue(), true);

		deviceManager.storeDevice(deviceInternal);
		
		ArrayList<ApiDeviceManager> apiDeviceManagers = deviceManager.getApiDeviceManagers();
		for (int i = apiDeviceManagers.size(); i-- > 0;)
			apiDeviceManagers.get(i).deviceAdded(deviceInternal, hasToCreateEvent, false, true);						
	}

	/**
	 * Unlike the adapter paths, this failure handling asks for removal from storage and disposes
	 * initialized mappings. The thrown exception or error is passed along when the device is
	 * removed from the adapter.
	 */
	protected void processException(RuntimeException ex, Error er) {
		synchronized (deviceManager.getLock()) {
			if (!da.isClosed()) {
				super.processException(true);
				if (isAdded) {
					boolean hasToCreateEvent = (da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping();
					deviceManager.deviceRemovedInternal(null, deviceInternal, hasToCreateEvent);
				}
			}
		}
		this.disposeInvalidDeviceItemMappings();

		this.disposeDeviceItemMappings(true);

		spiDeviceManager.removeDeviceFromAdapter(operationAddSpi, true, ex != null ? ex : er);
	}

	protected void processFinally() {
		spiDeviceManager.addingRemovingDeviceFinish(adapterName);
	}

	protected void processFinish() {
		super.processFinishVisible(isConfigured);
	}
}
