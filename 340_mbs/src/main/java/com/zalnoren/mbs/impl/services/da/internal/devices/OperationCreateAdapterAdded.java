/*
 * Adds a device reported by a protocol adapter, either attaching it to an existing home device or,
 * without attaching, passing it on through the SPI device manager. The two constructor flags
 * choose the path in process, which records in isVisible, isAdded and isConfigured what happened.
 * processException and processFinish read those fields to choose cleanup and completion steps.
 * addHomeDevice is the entry point: it registers the SPI device, runs the base deviceAdded
 * sequence, and removes the device from the adapter again when nothing was added.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public class OperationCreateAdapterAdded extends OperationCreate {

	private boolean hasToAttach;
	private boolean hasToForwardAM;
	
	private boolean isVisible;
	private boolean isConfigured;
	private boolean isAdded;
	
	/* ----------------------------------------------------------Constructor------------------------------------------------------------- */

	public OperationCreateAdapterAdded(DeviceManager deviceManager, SpiDeviceManager spiDeviceManager, boolean hasToAttach, boolean hasToForwardAM) {
		this.hasToAttach = hasToAttach;
		this.hasToForwardAM = hasToForwardAM;
		this.isConfigured = false;
		this.isAdded = false;
		init(deviceManager, spiDeviceManager);
	}

	/**
	 * If deviceAdded throws, the removal below is skipped and the exception propagates to the
	 * caller.
	 */
	public void addHomeDevice(AdapterInternal adapterInternal, String adapterName, HashMap<String, ?> deviceSpiProperties, Map<String, ?> deviceProperties) {
		this.adapterName = adapterName;
		
		operationAddSpi = spiDeviceManager.addHomeDevice(adapterInternal, adapterName, deviceSpiProperties, deviceProperties);

		this.deviceAdded();
		
		if (isAdded)
			// has attached
			return;
		
		spiDeviceManager.removeDeviceFromAdapter(operationAddSpi, false, null);
	}
	

	/* ----------------------------------------------------Operations------------------------------------------------------------- */

	protected void process() {
		// Events are created once device access is initialized, or whenever the static flag asks
		// for all initial events, but not while the platform is stopping.
		boolean hasToCreateEvent = (da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping();
		
		if (hasToAttach) {
			spiDeviceManager.deviceAddingGetExistingDevice(operationAddSpi, true, false);

			HomeDeviceSpiInternal existingDeviceSpiInternal = operationAddSpi.getExistingHomeDeviceSpiInternal();
			// No existing device: isAdded stays false, so addHomeDevice removes the device from
			// the adapter and processFinish takes the invisible path.
			if (existingDeviceSpiInternal == null)
				return;
			
			// A device that already holds an SPI reference counts as added but is not attached
			// again, so isVisible stays false.
			if (operationAddSpi.hasExistingDeviceSpiReference()) {
				isAdded = true;
				return;
			}
			
			deviceSpiInternal = existingDeviceSpiInternal;
			deviceInternal = deviceSpiInternal.getDeviceInternal();
			
			isVisible = true;
			isAdded = true;
			
			StatusInternal oldMainStatus = deviceInternal.getMainStatus();
			// The status stays INITIALIZING while managers are notified; the old status is kept so
			// the change can be reported afterwards.
			deviceInternal.setMainStatus(StatusInternal.INITIALIZING);

			ArrayListPool listPool = da.getPoolManager().getArrayListPool();			
			// Pooled list of initial capacity 8 that spiDeviceManager.deviceAdded fills; it is
			// cleared and released at the end of this branch.
			ArrayList<Event> events = listPool.getList(8, false);
			
			spiDeviceManager.deviceAdded(operationAddSpi, null, events, hasToCreateEvent, false, true, false);
			
			MappingManager mappingManager = deviceManager.getMappingManager();
			if (mappingManager != null)
				mappingManager.initMappings(deviceSpiInternal, operationAddSpi);
			
			ArrayList<ApiDeviceManager> apiDeviceManagers = deviceManager.getApiDeviceManagers();
			// Managers are visited from the last index to the first, here and in the loops below.
			for (int i = apiDeviceManagers.size(); i-- > 0;)
				apiDeviceManagers.get(i).deviceAdded(deviceInternal, false, false, false);

			deviceManager.storeDevice(deviceInternal);
			isConfigured = !deviceInternal.isNotConfigured();
			
			// Each manager receives the status change and then the whole collected event list.
			for (int i = apiDeviceManagers.size(); i-- > 0;) {
				ApiDeviceManager apiDeviceManager = apiDeviceManagers.get(i);
				apiDeviceManager.deviceMainStatusChanged(deviceInternal, oldMainStatus, false);
				apiDeviceManager.sendEvents(events);
			}

			events.clear();
			listPool.release(events);
		} else {
			isVisible = false;
			
			spiDeviceManager.deviceAddingGetExistingDevice(operationAddSpi, false, hasToForwardAM);
			
			// A pending adding device is withdrawn from every API manager, unless the operation
			// already holds an adding SPI reference, in which case processing stops.
			if (hasToForwardAM) {
				HomeDeviceSpiInternal addingDeviceSpiInternal = operationAddSpi.getAddingHomeDeviceSpiInternal();
				if (addingDeviceSpiInternal != null) {
					if (operationAddSpi.hasAddingDeviceSpiReference())
						return;
					HomeDeviceInternal addingDeviceInternal = addingDeviceSpiInternal.getDeviceInternal();
					if (addingDeviceInternal != null) {
						ArrayList<ApiDeviceManager> apiDeviceManagers = deviceManager.getApiDeviceManagers();
						for (int i = apiDeviceManagers.size(); i-- > 0;)
							apiDeviceManagers.get(i).removeDeviceAdding(addingDeviceInternal);
					}
				}				

				HomeDeviceSpiInternal existingDeviceSpiInternal = operationAddSpi.getExistingHomeDeviceSpiInternal();
				if (existingDeviceSpiInternal == null)
					return;
				if (operationAddSpi.hasExistingDeviceSpiReference()) {
					isAdded = true;
					return;
				}
				
				spiDeviceManager.deviceAdded(operationAddSpi, null, null, hasToCreateEvent, false, false, true);
				deviceSpiInternal = operationAddSpi.getHomeDeviceSpiInternal();			
			}
		}
	}

	/**
	 * Failure is reported only while device access is open, and without removal from storage.
	 * Mapping disposal runs outside the lock, and on the attach path it also covers initialized
	 * mappings.
	 */
	protected void processException(RuntimeException ex, Error er) {
		synchronized (deviceManager.getLock()) {
			if (!da.isClosed())
				super.processException(false);
		}		
		this.disposeInvalidDeviceItemMappings();
		if (hasToAttach)
			this.disposeDeviceItemMappings(true);
		else 
			this.disposeUninitializedMappings();
	}

	protected void processFinally() {
	}

	protected void processFinish() {
		// Visible attached devices get configuration, a cache fill and mapping disposal. Invisible
		// adds only finish the SPI operation, plus mapping disposal when attaching.
		if (isVisible)
			if (hasToAttach)
				super.processFinishVisible(isConfigured);
			else {
				if (!isConfigured)
					deviceManager.configureNotConfiguredDevice(deviceInternal);
				deviceSpiInternal.fillCacheInitially();
			}				
		else
			if (hasToAttach)
				super.processFinishInvisible();
			else 
				spiDeviceManager.deviceAddedFinished(operationAddSpi);
	}
	
	
}
