/*
 * Tracks the devices that are still being added, indexed three ways: by initial UID, by adapter
 * name and then SPI UID, and by device for its add mode and pending add operation. Queueing,
 * notify-adapter and removal bookkeeping go to a HomeDeviceAddingThread, while every removal path
 * here also clears the matching entries from these maps. When a parent and its children finish
 * adding, parentChildDevicesAdded takes their modes and operations out under the SPI device
 * manager lock and hands them on outside it. close disposes the mapping data of pending
 * operations, and closeInternal stops polling and drops all maps.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DeviceAddingManager {

	private HDMSpiDeviceManager spiDeviceManager;
	
	private HomeDeviceAddingThread deviceAddingThread;
	
	private HashMap<String, HomeDeviceSpiImpl> deviceInitialMap;
	
	private HashMap<String, HashMap<String, HomeDeviceSpiImpl>> deviceSpiMap;
	
	private HashMap<HomeDeviceSpiImpl, Integer> modeMap;
	
	private HashMap<HomeDeviceSpiImpl, OperationAddSpiImpl> operationAddSpiMap;
	
	public DeviceAddingManager(Activator activator, HDMSpiDeviceManager spiDeviceManager) {
		this.spiDeviceManager = spiDeviceManager;
		this.deviceAddingThread = new HomeDeviceAddingThread(activator, spiDeviceManager, this);
		
		this.deviceInitialMap = new HashMap<String, HomeDeviceSpiImpl>(160, 1);
		this.deviceSpiMap = new HashMap<String, HashMap<String, HomeDeviceSpiImpl>>(8, 1);
		this.modeMap = new HashMap<HomeDeviceSpiImpl, Integer>(160, 1);
		this.operationAddSpiMap = new HashMap<HomeDeviceSpiImpl, OperationAddSpiImpl>(160, 1);
	}
	
	/**
	 * Closes the adding thread and disposes the mapping data of the pending add operations.
	 */
	public void close() {
		deviceAddingThread.close();
		
		// Stays null when there is no mapping manager, so nothing is disposed below even though
		// the pending operations are still cleared.
		ArrayList<MappingCreateDataInternal[]> mappingCreateDataInternalList = null;
		MappingManager mappingManager;
		synchronized (spiDeviceManager.getLock()) {
			mappingManager = spiDeviceManager.getDeviceManager().getMappingManager();
			// The null check covers the case where closeInternal has already released the maps.
			if (operationAddSpiMap != null) {
				if (mappingManager != null) {
					mappingCreateDataInternalList = new ArrayList<MappingCreateDataInternal[]>(operationAddSpiMap.size());
					for (OperationAddSpi operationAddSpi : operationAddSpiMap.values()) {
						MappingCreateDataInternal[] mappingCreateDataInternal = operationAddSpi.getMappingCreateDataInternal();
						if (mappingCreateDataInternal != null) {
							mappingCreateDataInternalList.add(mappingCreateDataInternal);
						}
					}
				}
				operationAddSpiMap.clear();
			}
		}
		
		// Disposal runs after the lock is released, using the mapping manager read while holding
		// it.
		if (mappingCreateDataInternalList != null) {
			for (int i = 0, size = mappingCreateDataInternalList.size(); i < size; i++) {
				mappingManager.dispose(mappingCreateDataInternalList.get(i));
			}
		}
	}
	
	/**
	 * Stops the polling of the adding devices and releases the internal maps.
	 */
	public void closeInternal() {
		// A second call returns here because the maps are already null.
		if (deviceInitialMap == null) {
			return;
		}
		for (HomeDeviceSpiImpl deviceSpiImpl : deviceInitialMap.values()) {
			deviceSpiImpl.stopPolling(true);
		}
		deviceInitialMap = null;
		deviceSpiMap = null;
		modeMap = null;
		operationAddSpiMap = null;
	}
	
	public void addingDevice(HomeDeviceSpiImpl deviceSpiImpl) {
		deviceAddingThread.addingDevice(deviceSpiImpl);
	}
	
	public void removeDevice(HomeDeviceSpiImpl deviceSpiImpl, String adapterName) {
		deviceAddingThread.removeDevice(deviceSpiImpl);
		// The instance registered under the initial UID may not be the argument itself, so the
		// adding thread is told about both before the stored one is marked removed.
		deviceSpiImpl = removeDeviceInternal(deviceSpiImpl.getInitialUID(), adapterName, deviceSpiImpl.getSpiUID());
		if (deviceSpiImpl == null) {
			return;
		}
		deviceAddingThread.removeDevice(deviceSpiImpl);
		deviceSpiImpl.setRemoved(true);
		deviceSpiImpl.stopPolling(false);
	}
	
	public HomeDeviceSpiImpl removeDeviceInternal(String initialUID, 
			String adapterName, String spiUID) {
		// The initial-UID map decides whether the device is known; if it is absent, the mode,
		// operation and per-adapter maps are left untouched.
		HomeDeviceSpiImpl deviceSpiImpl = deviceInitialMap.remove(initialUID);
		if (deviceSpiImpl == null) {
			return null;
		}
		
		operationAddSpiMap.remove(deviceSpiImpl);
		modeMap.remove(deviceSpiImpl);
		
		HashMap<String, HomeDeviceSpiImpl> adapterDevices = deviceSpiMap.get(adapterName);
		if (adapterDevices != null) {
			adapterDevices.remove(spiUID);
		}
		return deviceSpiImpl;
	}
	
	public void invalidateDevice(String adapterName, String spiUID, HomeDeviceSpi deviceSpi) {
		// The adding thread is unmarked even when this adapter has no devices here. Only the
		// per-adapter entry is removed; the initial-UID, mode and operation entries stay.
		deviceAddingThread.unmarkDevice(adapterName, deviceSpi);
		HashMap<String, HomeDeviceSpiImpl> adapterDevices = deviceSpiMap.get(adapterName);
		if (adapterDevices == null) {
			return;
		}
				
		HomeDeviceSpiImpl deviceSpiImpl = adapterDevices.remove(spiUID);
		if (deviceSpiImpl != null) {
			deviceSpiImpl.invalidateDevice();
		}
	}
	
	public void protocolAdapterRemoved(String adapterName) {
		deviceAddingThread.protocolAdapterRemoved(adapterName);
		
		HashMap<String, HomeDeviceSpiImpl> adapterDevices = deviceSpiMap.remove(adapterName);
		if (adapterDevices == null) {
			return;
		}
		
		// Remove the devices from the cache.
		for (HomeDeviceSpiImpl deviceSpiImpl : adapterDevices.values()) {
			// Each device of the removed adapter is marked removed, its polling is stopped and it
			// is dropped from every other map.
			deviceSpiImpl.setRemoved(true);
			deviceSpiImpl.stopPolling(false);
			deviceInitialMap.remove(deviceSpiImpl.getInitialUID());
			modeMap.remove(deviceSpiImpl);
			operationAddSpiMap.remove(deviceSpiImpl);
		}
	}
	
	public HomeDeviceSpiImpl getHomeDevice(String adapterName, String spiUID) {
		HashMap<String, HomeDeviceSpiImpl> deviceSpiImpls = deviceSpiMap.get(adapterName);
		return deviceSpiImpls != null ? deviceSpiImpls.get(spiUID) : null;
		
	}
	
	public HomeDeviceSpiImpl getHomeDeviceByInitialUID(String initialUID) {
		return deviceInitialMap.get(initialUID);
	}
	
	public HomeDeviceSpiImpl getHomeDeviceByChildInitialUID(String initialUID) {
		// Linear scan that returns the first adding device whose child list contains the UID.
		for (HomeDeviceSpiImpl addingDeviceSpiImpl : deviceInitialMap.values()) {
			ArrayList<String> childInitialUIDs = addingDeviceSpiImpl.getChildInitialUIDs();
			if (childInitialUIDs != null && childInitialUIDs.contains(initialUID)) {
				return addingDeviceSpiImpl;
			}
		}
		return null;
	}
	
	/**
	 * Looks first for an adding device of this adapter whose parent UID equals the given parent's
	 * UID, then recurses into the parent's known children. For example, if parent P has known
	 * child C and an adding device names C as its parent, the first loop fails for P, but the
	 * recursive call for C returns true.
	 */
	public boolean hasChild(HomeDeviceSpiInternal parentDeviceSpiImpl, String adapterName) {
		String parentInitialUID = parentDeviceSpiImpl.getInitialUID();
		HashMap<String, HomeDeviceSpiImpl> deviceSpiImpls = deviceSpiMap.get(adapterName);
		if (deviceSpiImpls == null || deviceSpiImpls.isEmpty()) {
			return false;
		}
		for (HomeDeviceSpiImpl deviceSpiImpl : deviceSpiImpls.values()) {
			if (parentInitialUID.equals(deviceSpiImpl.getParentInitialUID())) {
				return true;
			}
		}
		
		ArrayList<HomeDeviceSpiInternal> childSpiInternals = parentDeviceSpiImpl.getChildDeviceSpiInternals();
		if (childSpiInternals != null) {
			for (HomeDeviceSpiInternal childSpiInternal : childSpiInternals) {
				if (hasChild(childSpiInternal, adapterName)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public HomeDeviceSpiImpl addingDevice(String initialUID, String adapterName, String adapterVersion, 
			String spiUID, HomeDeviceSpi deviceSpi, DeviceClassObjectSpiAddingDataImpl[] dcoSpiData, 
			String spiName, String spiVendor, String spiVersion, String spiType, DAPropertyArray<String> spiProperties, Set<String> spiTags, 
			DAPropertyArray<Object> spiAttributes, int mode, HomeDeviceSpiImpl existingDevice, OperationAddSpiImpl operationAddSpi) {

		HomeDeviceSpiImpl deviceSpiImpl = new HomeDeviceSpiImpl(spiDeviceManager, initialUID, spiUID,
				adapterName, adapterVersion, false, deviceSpi, dcoSpiData, spiName, spiVendor,
				spiVersion, spiType, spiProperties, spiTags, spiAttributes, null, false,
				existingDevice, null);
		addingDevice(deviceSpiImpl, initialUID, adapterName, spiUID, mode, operationAddSpi);
		return deviceSpiImpl;
	}
	
	public void addingDevice(HomeDeviceSpiImpl deviceSpiImpl, String initialUID, String adapterName,
			String spiUID, int mode, OperationAddSpiImpl operationAddSpi) {
		// A put with an initial UID or SPI UID already present replaces the earlier device under
		// that key.
		deviceInitialMap.put(initialUID, deviceSpiImpl);
		HashMap<String, HomeDeviceSpiImpl> adapterDevices = deviceSpiMap.get(adapterName);
		// The per-adapter map is created when the first device of that adapter is registered.
		if (adapterDevices == null) {
			adapterDevices = new HashMap<String, HomeDeviceSpiImpl>(160, 1);
			deviceSpiMap.put(adapterName, adapterDevices);
		}
		adapterDevices.put(spiUID, deviceSpiImpl);
		modeMap.put(deviceSpiImpl, mode);
		operationAddSpiMap.put(deviceSpiImpl, operationAddSpi);
	}
	
	public boolean isAddingDevice(HomeDeviceSpiImpl deviceSpiImpl) {
		return deviceInitialMap.containsKey(deviceSpiImpl.getInitialUID());
	}
	
	public void parentChildDevicesAdded(String adapterName, 
			HomeDeviceSpiImpl addingParentDevice, ArrayList<HomeDeviceSpiImpl> addingDeviceList) {
		int mode;
		int size = addingDeviceList.size();
		HomeDeviceSpiImpl[] addingDeviceSpiImpls = new HomeDeviceSpiImpl[size];
		int[] modeArray = new int[size];
		addingDeviceList.toArray(addingDeviceSpiImpls);
		HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap;
		synchronized (spiDeviceManager.getLock()) {
			if (spiDeviceManager.isClosed()) {
				return;
			}
			
			// Mode 1 is the default when there is no parent or no mode is stored for it. The
			// parent's mode is only read, while each child's mode is removed.
			if (addingParentDevice == null) {
				mode = 1;
			} else {
				Integer value = modeMap.get(addingParentDevice);
				mode = value == null ? 1 : value.intValue();
			}
			
			for (int i = 0; i < size; i++) {
				// Children without a stored mode also get 1; for example, a list whose first
				// device was registered with mode 3 and whose second has no entry yields modeArray
				// {3, 1}.
				Integer value = this.modeMap.remove(addingDeviceSpiImpls[i]);
				modeArray[i] = value == null ? 1 : value.intValue();
			}
			operationAddSpiMap = getOperationAddSpiMap(addingDeviceList);
		}
		// Called outside the lock with the snapshots taken inside it.
		spiDeviceManager.parentChildDevicesAdded(adapterName, 
				addingParentDevice, mode, addingDeviceSpiImpls, operationAddSpiMap, modeArray);
	}
	
	private HashMap<HomeDeviceSpiInternal, OperationAddSpi> getOperationAddSpiMap(ArrayList<HomeDeviceSpiImpl> addingDeviceSpiImpls) {
		HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap = 
			new HashMap<HomeDeviceSpiInternal, OperationAddSpi>(addingDeviceSpiImpls.size());
		
		for (HomeDeviceSpiImpl deviceSpiImpl : addingDeviceSpiImpls) {
			// Pending operations are taken out of the shared map. Devices without one are left out
			// of the returned map rather than mapped to null.
			OperationAddSpiImpl operationAddSpi = this.operationAddSpiMap.remove(deviceSpiImpl);
			if (operationAddSpi != null) {
				operationAddSpiMap.put(deviceSpiImpl, operationAddSpi);
			}
		}
		return operationAddSpiMap;
	}

	public boolean setNotifyAdapter(String adapterName, ProtocolAdapterAddingElement addingAdapter) {
		return deviceAddingThread.setNotifyAdapter(adapterName, addingAdapter);
	}
	
	public void removeNotifyAdapter(String adapterName, ProtocolAdapterAddingElement addingAdapter) {
		deviceAddingThread.removeNotifyAdapter(adapterName, addingAdapter);
	}
	
	public ProtocolAdapterAddingElement getNotifyAdapter(String adapterName) {
		return deviceAddingThread.getNotifyAdapter(adapterName);
	}
}
