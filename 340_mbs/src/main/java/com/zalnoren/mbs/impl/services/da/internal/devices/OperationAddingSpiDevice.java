/*
 * Handles the arrival of a group of SPI devices from an adapter, treating the first as the parent.
 * spiDeviceAdded, holding the device manager lock, has SpiDeviceManager classify each device into
 * an operation-condition byte and find its existing SPI device. It then gathers per-API-manager
 * data, initialises mappings, and calls parentChildDevicesAdded, which creates or re-adds
 * HomeDeviceInternal objects by condition and records follow-up work in preparationNecessary. That
 * work (cache fill or configuration) runs after the lock is released. Pending OperationAddSpi
 * entries are removed from the shared map as they are used, and their mapping data is disposed in
 * finally and again on failure.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osgi.service.event.Event;

public class OperationAddingSpiDevice {
	private DACore da;
	private DeviceManager deviceManager;
	private ArrayList<ApiDeviceManager> apiDeviceManagers;
	private SpiDeviceManager spiDeviceManager;

	/**
	 * Pending add operations of the adding SPI devices; an entry is removed once it is used.*/
	private HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap;

	/**
	 * The first of the adding devices.*/
	private HomeDeviceSpiInternal addingParentDeviceSpiInternal;
	/**
	 * Index-aligned with existingDeviceSpiInternals and with the condition and result arrays built
	 * in spiDeviceAdded.
	 */
	private HomeDeviceSpiInternal[] addingDeviceSpiInternals;

	/**
	 * Filled by parentChildDevicesAddedPrepare; for condition 3 the adding device itself is stored
	 * here.
	 */
	private HomeDeviceSpiInternal[] existingDeviceSpiInternals;

	/**
	 * Whether the status of the adding parent device still has to be updated.*/
	private boolean hasToUpdateParentStatus;

	public OperationAddingSpiDevice(DeviceManager deviceManager, SpiDeviceManager spiDeviceManager,
			HomeDeviceSpiInternal[] addingDeviceSpiInternals,
			HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap) {
		this.da = deviceManager.getDA();

		this.deviceManager = deviceManager;
		this.apiDeviceManagers = deviceManager.getApiDeviceManagers();
		this.spiDeviceManager = spiDeviceManager;
		this.addingParentDeviceSpiInternal = addingDeviceSpiInternals[0];
		this.addingDeviceSpiInternals = addingDeviceSpiInternals;

		this.operationAddSpiMap = operationAddSpiMap;

		// True only when a first device exists and has a parent; each guarded status update clears
		// it, so that update happens at most once per operation.
		this.hasToUpdateParentStatus = 
			this.addingParentDeviceSpiInternal != null && this.addingParentDeviceSpiInternal.hasParent();
	}

	/**
	 * adapterName and modes are only passed through to parentChildDevicesAddedPrepare; everything
	 * that mutates devices runs inside the lock, and only the preparation steps at the end run
	 * outside it.
	 */
	public void spiDeviceAdded(String adapterName, int[] modes) {
		int addingDeviceSpiInternalsNumber = 0;
		HomeDeviceInternal[] newDeviceInternals = null;
		byte[] operationConditions = null;
		// what has to be done for each device once the lock is released
		byte[] preparationNecessary = null;

		// Throwables are caught rather than left to propagate so that mapping cleanup and the
		// pending parent status update run before the original is rethrown.
		Error syncError = null;
		RuntimeException syncException = null;

		List<OperationAddSpi> mappingOperationAddSpiList = null;
		MappingManager mappingManager = this.deviceManager.getMappingManager();
		try {
			synchronized (this.deviceManager.getLock()) {
				if (da.isClosed()) {
					return;
				}

				// Events are created only when the Device Access is initialised, or the static
				// flag asks for initial events, and the platform is not stopping.
				boolean hasToCreateEvent = (da.isInitialized() 
						|| DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping();

				addingDeviceSpiInternalsNumber = this.addingDeviceSpiInternals.length;
				operationConditions = new byte[addingDeviceSpiInternalsNumber];

				mappingOperationAddSpiList = new ArrayList<OperationAddSpi>(addingDeviceSpiInternalsNumber);
				this.existingDeviceSpiInternals = 
					new HomeDeviceSpiInternal[addingDeviceSpiInternalsNumber];
				boolean[] hasAddingMissingDeviceConflicts = 
					new boolean[addingDeviceSpiInternalsNumber];

				// Prepare fills operationConditions, existingDeviceSpiInternals and the conflict
				// flags, one slot per adding device.
				this.spiDeviceManager.parentChildDevicesAddedPrepare(this.addingDeviceSpiInternals, 
						modes,
						adapterName,
						operationConditions,
						this.existingDeviceSpiInternals,
						hasAddingMissingDeviceConflicts);
				// A condition of 1 on any device aborts the whole operation after updating the
				// parent status; nothing has been created yet, and finally still runs with an
				// empty mapping list.
				for (int i = 0; i < addingDeviceSpiInternalsNumber; i++) {
					if (operationConditions[i] == 1) {
						this.deviceManager.updateDeviceStatus(this.addingParentDeviceSpiInternal);
						return;
					}
				}

				/**
				 * The API data of each API device manager for each adding device. */
				@SuppressWarnings("unchecked")
				HashMap<ApiDeviceManager, Object>[] operationApiData = new HashMap[addingDeviceSpiInternalsNumber];
				preparationNecessary = new byte[addingDeviceSpiInternalsNumber];
				newDeviceInternals = new HomeDeviceInternal[addingDeviceSpiInternalsNumber];
				// API data is built for index 0 always and for conditions 2 and 3; for a later
				// index each manager's data from index 0 is passed in as the starting value.
				// Managers are visited from the last to the first.
				for (int i = 0; i < addingDeviceSpiInternalsNumber; i++) {
					boolean isNewDevice = 
						operationConditions[i] == 2 || operationConditions[i] == 3;
					if (i == 0 || isNewDevice) {
						OperationAddSpi operationAddSpi = 
							this.operationAddSpiMap.get(this.addingDeviceSpiInternals[i]);
						operationApiData[i] = 
							new HashMap<ApiDeviceManager, Object>(this.apiDeviceManagers.size(), 1);
						ApiDeviceManager apiDeviceManager = null;
						for (int j = this.apiDeviceManagers.size(); j-- > 0;) {
							apiDeviceManager = this.apiDeviceManagers.get(j);
							Object apiData = null;
							if (i > 0) {
								apiData = operationApiData[0].get(apiDeviceManager);
							}
							apiData = apiDeviceManager.getOperationCreateAutoApiData(apiData,
									this.addingDeviceSpiInternals[i],
									this,
									operationAddSpi,
									isNewDevice);
							if (isNewDevice) {
								// Invalid API data aborts only for a new device, and data already
								// built for earlier devices is dropped.
								if (apiDeviceManager.isIncorrectOperationCreateAutoApiData(apiData)) {
									this.deviceManager.updateDeviceStatus(this.addingParentDeviceSpiInternal);
									return;
								}
							}

							operationApiData[i].put(apiDeviceManager, apiData);
						}
					}

					// Conditions 4 and above reuse the device already attached to the existing SPI
					// device.
					if (operationConditions[i] >= 4) {
						newDeviceInternals[i] = 
							this.existingDeviceSpiInternals[i].getDeviceInternal();
					}
				}

				if (mappingManager != null) {
					for (int i = 0; i < operationConditions.length; i++) {
						// These entries are moved from the map into the list so that the finally
						// block disposes their mapping data.
						if (operationConditions[i] == 2 || operationConditions[i] == 3) {
							OperationAddSpi operationAddSpi = 
								this.operationAddSpiMap.remove(this.addingDeviceSpiInternals[i]);
							mappingOperationAddSpiList.add(operationAddSpi);

							MappingCreateDataInternal[] mappingCreateDataInternal = 
								operationAddSpi.getMappingCreateDataInternal();
							mappingManager.initMappings(this.addingDeviceSpiInternals[i], 
									mappingCreateDataInternal);
						}
					}
				}

				this.parentChildDevicesAdded(this.addingDeviceSpiInternals,
						this.existingDeviceSpiInternals,
						operationConditions,
						newDeviceInternals,
						preparationNecessary,
						operationApiData,
						mappingOperationAddSpiList,
						hasToCreateEvent);
				// Only visible devices of conditions 9 to 12 are stored, after
				// parentChildDevicesAdded has attached their new SPI devices.
				for (int i = 0; i < addingDeviceSpiInternalsNumber; i++) {
					switch (operationConditions[i]) {
						case 9 :
						case 10 :
						case 11 :
						case 12 :
							if (newDeviceInternals[i].isVisible()) {
								this.deviceManager.storeDevice(newDeviceInternals[i]);
							}
							break;
					}
				}

				this.spiDeviceManager.parentChildDevicesAddedFinish(this.addingDeviceSpiInternals,
						this.existingDeviceSpiInternals,
						hasAddingMissingDeviceConflicts,
						operationConditions);
				
				// Example: conditions [4, 3] hit index 1, clear the flag and update the parent
				// once.
				if (this.hasToUpdateParentStatus) {
					for (int i = 0; i < addingDeviceSpiInternalsNumber; i++) {
						if (operationConditions[i] == 3) {
							this.hasToUpdateParentStatus = false;
							this.deviceManager.updateDeviceStatus(this.addingParentDeviceSpiInternal);
							break;
						}
					}
				}
			}
		} catch (RuntimeException e) {
			syncException = e;
		} catch (Error e) {
			syncError = e;
		} finally {
			// finally runs on every exit, including the early returns, and hands each collected
			// OperationAddSpi to disposeInvalidMappingCreateSpi.
			if (mappingManager != null && mappingOperationAddSpiList != null) {
				for (int i = 0, len = mappingOperationAddSpiList.size(); i < len; i++) {
					mappingManager.disposeInvalidMappingCreateSpi(mappingOperationAddSpiList.get(i));
				}
			}
		}
		// Only one of the two can be set; the created mapping data is disposed, a still-pending
		// parent update is done, and the Error is rethrown in preference to the exception.
		if (syncException != null || syncError != null) {
			if (mappingManager != null && mappingOperationAddSpiList != null) {
				for (int i = 0, len = mappingOperationAddSpiList.size(); i < len; i++) {
					MappingCreateDataInternal[] mappingCreateData = 
						mappingOperationAddSpiList.get(i).getMappingCreateDataInternal();

					if(mappingCreateData != null){
						mappingManager.dispose(mappingCreateData);
					}
				}
			}
			if (this.hasToUpdateParentStatus) {
				this.hasToUpdateParentStatus = false;
				this.deviceManager.updateDeviceStatus(this.addingParentDeviceSpiInternal);
			}
			if (syncError == null) {
				throw syncException;
			} else {
				throw syncError;
			}
		}

		// Runs outside the lock: 1 fills the cache of the existing SPI device, which for condition
		// 3 is the adding device; 2 configures a device set to not configured in case 5.
		for (int i = 0; i < addingDeviceSpiInternalsNumber; i++) {
			switch (preparationNecessary[i]) {
				case 1:
					this.existingDeviceSpiInternals[i].fillCacheInitially();
					break;
				case 2:
					this.deviceManager.configureNotConfiguredDevice(newDeviceInternals[i]);
					break;
			}
		}
	}

	/**
	 * @param existingDeviceSpiInternals the existing SPI device for each adding device
	 * @param operationConditions the condition of each adding device
	 * @param newDeviceInternals the device of each adding device; created here for new devices
	 * @param preparationNecessary filled with what has to be done for each device afterwards*/
	private void parentChildDevicesAdded(HomeDeviceSpiInternal[] addingDeviceSpiInternals,
			HomeDeviceSpiInternal[] existingDeviceSpiInternals,
			byte[] operationConditions,
			HomeDeviceInternal[] newDeviceInternals,
			byte[] preparationNecessary,
			HashMap<ApiDeviceManager, Object>[] operationApiData,
			List<OperationAddSpi> mappingOperationAddSpiList,
			boolean hasToCreateEvent) {
		// One pooled event list serves all devices; it is cleared after each dispatch and released
		// at the end.
		ArrayListPool listPool = this.da.getPoolManager().getArrayListPool();
		ArrayList<Event> events = listPool.getList(8 , false);

		for (int i = 0, len = newDeviceInternals.length; i < len; i++) {
			HomeDeviceInternal newDeviceInternal = newDeviceInternals[i];
			switch (operationConditions[i]) {
				case 2 :
				case 3 : {
					// A new device has null optional fields; each manager receives deviceAdded
					// with its own API data, and condition 3 additionally schedules a cache fill.
					newDeviceInternal = new HomeDeviceInternal(this.deviceManager,
							addingDeviceSpiInternals[i],
							null,
							null,
							null,
							null,
							null,
							false,
							false);
					for (int j = this.apiDeviceManagers.size(); j-- > 0;) {
						ApiDeviceManager apiDeviceManager = this.apiDeviceManagers.get(j);
						apiDeviceManager.deviceAdded(newDeviceInternal,
								addingDeviceSpiInternals[i],
								operationApiData[i].get(apiDeviceManager),
								false);
					}

					newDeviceInternals[i] = newDeviceInternal;
					if (operationConditions[i] == 2) {
						preparationNecessary[i] = 0;
					} else {
						preparationNecessary[i] = 1;
						existingDeviceSpiInternals[i] = addingDeviceSpiInternals[i];
					}
					break;
				}
				case 4 :
				case 7 : {
					ApiDeviceManager apiDeviceManager = null;
					for (int j = apiDeviceManagers.size(); j-- > 0;) {
						apiDeviceManager = this.apiDeviceManagers.get(j);
						// hasNewChild comes from the existing SPI device's hasParent, so every
						// manager gets the same value.
						boolean hasNewChild = existingDeviceSpiInternals[i].hasParent();
						apiDeviceManager.deviceReAdded(newDeviceInternal, hasNewChild, hasToCreateEvent);
					}

					preparationNecessary[i] = 0;
					break;
				}
				case 5: {
					ApiDeviceManager apiDeviceManager = null;
					for (int j = apiDeviceManagers.size(); j-- > 0;) {
						apiDeviceManager = this.apiDeviceManagers.get(j);
						apiDeviceManager.deviceReAdded(newDeviceInternal, false, hasToCreateEvent);
					}
					// Condition 5 marks the device not configured with code 103 and schedules
					// configureNotConfiguredDevice for after the lock.
					this.deviceManager.setToNotConfiguredDevice(
							newDeviceInternal, (byte) 103);
					preparationNecessary[i] = 2;
					break;
				}
				case 6: {
					ApiDeviceManager apiDeviceManager = null;
					for (int j = apiDeviceManagers.size(); j-- > 0;) {
						apiDeviceManager = this.apiDeviceManagers.get(j);
						apiDeviceManager.deviceReAdded(newDeviceInternal, true, hasToCreateEvent);
					}
					preparationNecessary[i] = 0;
					break;
				}
				// Condition 8 needs no action; conditions not listed keep the default preparation
				// of 0.
				case 8 : {
					preparationNecessary[i] = 0;
					break;
				}
				case 9 :
				case 10 :
				case 11 :
				case 12 : {
					// The removed entry goes into the list so that finally disposes its mapping
					// data; events gathered for this device reach every manager before the list is
					// cleared for the next one.
					OperationAddSpi operationAddSpi = operationAddSpiMap.remove(addingDeviceSpiInternals[i]);
					mappingOperationAddSpiList.add(operationAddSpi);

					MappingCreateDataInternal[] mappingCreateDataInternal = 
						operationAddSpi.getMappingCreateDataInternal();
					this.setAddingDeviceSpiInternals(operationConditions[i],
							newDeviceInternal,
							mappingCreateDataInternal,
							i,
							events,
							hasToCreateEvent);
					preparationNecessary[i] = 1;
					if (events.size() > 0) {
						for (int j = apiDeviceManagers.size(); j-- > 0;) {
							apiDeviceManagers.get(j).sendEvents(events);
						}
						events.clear();
					}
					break;
				}
			}
		}
		listPool.release(events);
	}

	private void setAddingDeviceSpiInternals(int operationCondition,
			HomeDeviceInternal newDeviceInternal,
			MappingCreateDataInternal[] mappingCreateDataInternal,
			int i,
			ArrayList<Event> events,
			boolean hasToCreateEvent) {

		ApiDeviceManager apiDeviceManager = null;

		// Condition 9 re-adds with true, condition 11 with false; 10 and 12 skip the re-add.
		switch (operationCondition) {
			case 9 : {
				for (int j = apiDeviceManagers.size(); j-- > 0;) {
					apiDeviceManager = apiDeviceManagers.get(j);
					apiDeviceManager.deviceReAdded(newDeviceInternal, true, hasToCreateEvent);
				}
				break;
			}
			case 11 : {
				for (int j = apiDeviceManagers.size(); j-- > 0;) {
					apiDeviceManager = apiDeviceManagers.get(j);
					apiDeviceManager.deviceReAdded(newDeviceInternal, false, hasToCreateEvent);
				}
				break;
			}
		}

		// The old main status is kept so that managers of a visible device are told the change
		// from it, after the device is set to INITIALIZING while the adding SPI device is
		// attached.
		StatusInternal oldMainStatus = newDeviceInternal.getMainStatus();
		newDeviceInternal.setMainStatus(StatusInternal.INITIALIZING);

		this.existingDeviceSpiInternals[i].setAddingDeviceSpi(
				this.addingDeviceSpiInternals[i],
				mappingCreateDataInternal,
				events,
				hasToCreateEvent);
		boolean isVisible = newDeviceInternal.isVisible();

		// && binds tighter than ||: condition 11 is always set to not configured, condition 12
		// only when the device is not visible.
		if (operationCondition == 11 || operationCondition == 12 && !isVisible) {
			this.deviceManager.setToNotConfiguredDevice(
					newDeviceInternal, (byte) 100);
		}

		for (int j = apiDeviceManagers.size(); j-- > 0;) {
			apiDeviceManager = apiDeviceManagers.get(j);
			apiDeviceManager.setAddingDeviceSpi(newDeviceInternal);
		}

		// A visible device reports its status change, while an invisible one triggers the pending
		// parent status update at most once.
		if (isVisible) {
			for (int j = apiDeviceManagers.size(); j-- > 0;) {
				apiDeviceManager = apiDeviceManagers.get(j);
				apiDeviceManager.deviceMainStatusChanged(newDeviceInternal, oldMainStatus, false);
			}
		} else if (this.hasToUpdateParentStatus) {
			this.hasToUpdateParentStatus = false;
			this.deviceManager.updateDeviceStatus(this.addingParentDeviceSpiInternal);
		}
	}

	/**
	 * Valid only after spiDeviceAdded has built the array; this object is passed to
	 * getOperationCreateAutoApiData, which can call back here.
	 */
	public HomeDeviceSpiInternal getExistingDeviceSpiInternal(int i) {
		return this.existingDeviceSpiInternals[i];
	}

	/**
	 * Linear search by initial UID with equals; returns the first match or null.
	 */
	public HomeDeviceSpiInternal getAddingDeviceSpiInternal(String deviceSpiInitialUID) {
		for (int i = 0, len = this.addingDeviceSpiInternals.length; i < len; i++) {
			if (this.addingDeviceSpiInternals[i].getInitialUID().equals(deviceSpiInitialUID)) {
				return this.addingDeviceSpiInternals[i];
			}
		}
		return null;
	}
}
