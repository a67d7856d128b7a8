package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base methods and data members for removing home devices from HDM and from Device Access API.
 *
 */
public abstract class OperationRemove {
	// Internal codes of the result of removeHomeDevice(s) method of HomeDeviceSpi
	public static final byte SPI_CODE_DEFAULT = 0;
	public static final byte SPI_CODE_INVALID_ARGUMENT = 1;
	public static final byte SPI_CODE_CHILD_DEVICE = 2;
	public static final byte SPI_CODE_CHILD_SPI = 3;
	public static final byte SPI_CODE_REMOVE_ALL = 4;
	public static final byte SPI_CODE_NOT_REMOVED_EXCEPTION = 5;
	public static final byte SPI_CODE_ILLEGAL_STATE_EXCEPTION = 6;
	public static final byte SPI_CODE_DO_NOT_REMOVE = 7;
	public static final byte SPI_CODE_DO_NOT_REMOVE_RUNTIME_EXCEPTION = 8;
	public static final byte SPI_CODE_DO_NOT_REMOVE_ERROR = 9;
	public static final byte SPI_CODE_UNSUPPORTED_OPERATION = 10;

	// Codes from Device Access API
	public static final byte API_CODE_SUCCESS = 11;
	public static final byte API_CODE_UID_NULL = 12;
	public static final byte API_CODE_REMOVED = 13;
	public static final byte API_CODE_REMOVING = 14;
	public static final byte API_CODE_CHILD_SPI = 15;
	public static final byte API_CODE_CHILD_DEVICE = 16;
	public static final byte API_CODE_SAME_UID = 17;
	public static final byte API_CODE_UNSUPPORTED_OPERATION = 18;
	public static final byte API_CODE_INVALID_ARGUMENT = 19;
	public static final byte API_CODE_UNALLOWED_OPERATION = 20;
	public static final byte API_CODE_RUNTIME_EXCEPTION = 21;
	public static final byte API_CODE_ERROR = 22;
	public static final byte API_CODE_NOT_REGISTERED = 23;

	protected DACore da;
	protected Object lock;
	protected DeviceManager deviceManager;
	protected ArrayList<ApiDeviceManager> apiDeviceManagers;
	// Certain SPI device manager that operates with the devices considered in the class
	protected SpiDeviceManager spiDeviceManager;

	// Contains data of the home device to be removed and of its children
	protected DeviceRemovingList deviceRemovingList;
	// Contains data of the devices that have been removed
	protected ArrayList<DeviceSpiRemovingData> removedDevices;

	// Code from the removeHomeDevice(s) method of HomeDeviceSpi
	protected byte spiCode;
	// Exception thrown by the removeHomeDevice(s) method of HomeDeviceSpi.
	protected RuntimeException exception;
	// Error thrown by the removeHomeDevice(s) method of HomeDeviceSpi.
	protected Error error;

	// Main statuses of the devices before they are marked as REMOVING
	protected HashMap<HomeDeviceInternal, StatusInternal> mainStatuses;

	// Message describing the result of the operation
	protected String errorMessage;

	// Result code of the class, one of the API_CODE_XXX codes is set
	protected int apiCode;

	protected OperationRemove(DeviceManager deviceManager,
			SpiDeviceManager spiDeviceManager) {
		this.da = deviceManager.getDA();
		this.lock = deviceManager.getLock();

		this.deviceManager = deviceManager;
		this.apiDeviceManagers = deviceManager.getApiDeviceManagers();
		this.spiDeviceManager = spiDeviceManager;

		this.deviceRemovingList = new DeviceRemovingList();

		exception = null;
		error = null;
		errorMessage = null;
		apiCode = API_CODE_SUCCESS;
		spiCode = SPI_CODE_DEFAULT;
	}

	/**
	 * Removes home device data from HDM.
	 * 
	 * @param adapterName name of the protocol adapter, which home device to be 
	 * removed
	 * @param toRemoveAll if all referred home devices have to be removed
	 * @param toRemoveApiData if data concerning the Device Access API from 
	 *  HDM level has to be removed 
	 */
	protected void removeHomeDeviceFromHDM(String adapterName,
			boolean toRemoveAll, boolean toRemoveApiData) {
		// Events are created only once the Device Access is initialized, or when all events are to
		// be created initially, and never while the platform is stopping.
		final boolean hasToCreateEvent = (da.isInitialized()
				|| DACore.hasToCreateAllEventsInitially)
				&& !da.isPlatformStopping();
		ArrayList<DeviceSpiRemovingData> removedDevices = getRemovedDevices();

		// To remove all devices and their data, the removed devices list is not used
		ArrayList<DeviceSpiRemovingData> allRemovingData = deviceRemovingList.getRemovingData();
		int size = allRemovingData.size();
		HomeDeviceInternal deviceInternal;
		// With toRemoveAll every entry of the removing list is removed, whatever the SPI reported
		// as removed; index i of the removing data matches index i of the post-order device list.
		if (toRemoveAll) {
			for (int i = 0; i < size; i++) {
				DeviceSpiRemovingData deviceRemovingData = allRemovingData.get(i);
				deviceInternal = deviceRemovingList.getDeviceInternalPostOrder(i);
				deviceRemovedInternal(deviceRemovingData, deviceInternal, adapterName, hasToCreateEvent);
			}
			return;
		}

		// The first removedSize post-order entries are taken as removed, so the removed list is
		// assumed to follow the same post-order as the removing list; e.g. 2 removed of 5 removes
		// entries 0-1 and keeps entries 2-4.
		int removedSize = 0;
		if (removedDevices != null) {
			removedSize = removedDevices.size();
			for (int i = 0; i < removedSize; i++) {
				DeviceSpiRemovingData deviceRemovingData = removedDevices.get(i);
				deviceInternal = deviceRemovingList.getDeviceInternalPostOrder(i);
				deviceRemovedInternal(deviceRemovingData, deviceInternal, adapterName, hasToCreateEvent);
			}
		}

		// Devices that stayed in the adapter only lose their Device Access API data, and only when
		// asked to.
		if (toRemoveApiData) {
			for (int i = removedSize; i < size; i++) {
				DeviceSpiRemovingData deviceRemovingData = allRemovingData.get(i);
				deviceInternal = deviceRemovingList.getDeviceInternalPostOrder(i);
				removeApiData(deviceRemovingData, deviceInternal);
			}
		}

		// Any device still marked REMOVING gets back the status it had before the operation.
		devicesNotRemoved();
	}

	/**
	 * Removes the HomeDeviceSpi data of the device and, if the device is not
	 * already removed, the device itself.
	 */
	private void deviceRemovedInternal(DeviceSpiRemovingData deviceSpiRemovingData, 
			HomeDeviceInternal deviceInternal, String adapterName, boolean hasToCreateEvent) {
		// Destroy HomeDeviceSpi of the device(s)
		spiDeviceManager.deviceRemovedInternal(deviceSpiRemovingData.getDeviceSpiInternal(), 
				adapterName, deviceSpiRemovingData);

		// Entries without a device still have their HomeDeviceSpi data destroyed above.
		if (deviceInternal == null) {
			return;
		}

		// A device already REMOVED is not removed twice; only a debug message is logged.
		if (deviceInternal.getMainStatus().getCode() == StatusCodeInternal.REMOVED) {
			if (LogInternal.getDebugDevices()) {
				LogInternal.debugDevices("The device for HomeDeviceSpi '" + deviceInternal.getDeviceSpiInternal().getSpiUID() + "' " +
						"of adapter '" + adapterName + "' is already removed");
			}
			return;
		}
		deviceManager.deviceRemovedInternal(this, deviceInternal, hasToCreateEvent);
	}

	/**
	 * Restores the old status of the devices which have not been removed.
	 */
	private void devicesNotRemoved() {
		// Set old devices status
		setOldStatus();
	}

	/**
	 * Saves each device's main status, parents before children, then marks it REMOVING; this must
	 * run before setOldStatus, which reads the saved map.
	 */
	public void setStatusRemoving() {
		ArrayList<HomeDeviceInternal> deviceInternalsPreOrder = deviceRemovingList.getDeviceInternalsPreOrder();
		int size = deviceInternalsPreOrder.size();
		mainStatuses = new HashMap<HomeDeviceInternal, StatusInternal>(size);
		StatusInternal oldStatus;
		for (int i = 0; i < size; i++) {
			HomeDeviceInternal deviceInternal = deviceInternalsPreOrder.get(i);
			// Null entries have no device and are skipped here and in setOldStatus.
			if (deviceInternal == null) {
				continue;
			}
			oldStatus = deviceInternal.getMainStatus();
			mainStatuses.put(deviceInternal, oldStatus);
			deviceManager.setMainStatus(deviceInternal, StatusInternal.REMOVING);
		}
	}

	/**
	 * Reset the status of the undeleted devices to its old one.
	 */
	public void setOldStatus() {
		ArrayList<HomeDeviceInternal> deviceInternalsPostOrder = deviceRemovingList.getDeviceInternalsPostOrder();
		int size = deviceInternalsPostOrder.size();
		for (int i = 0; i < size; i++) {
			HomeDeviceInternal deviceInternal = deviceInternalsPostOrder.get(i);
			if (deviceInternal == null) {
				continue;
			}
			StatusInternal oldStatus = deviceInternal.getMainStatus();
			// Only devices still REMOVING are restored; devices already set to another status by
			// the removing are left as they are.
			if (oldStatus.getCode() == StatusCodeInternal.REMOVING) {
				deviceManager.setMainStatus(deviceInternal, mainStatuses.get(deviceInternal));
			}
		}
	}

	/**
	 * Removes the Device Access API data of the device from HDM. The API device
	 * managers remove their data first; changes of the mandatory attributes
	 * are reported to them for visible devices.
	 * 
	 * @param deviceInternal the removing device
	 */
	private void removeApiData(DeviceSpiRemovingData deviceRemovingData, HomeDeviceInternal deviceInternal) {
		if (deviceInternal == null) {
			return;
		}

		// If the method is invoked for an already removed device, the removing is skipped
		if (deviceInternal.getMainStatus().getCode() == StatusCodeInternal.REMOVED) {
			HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
			String message = "The device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' " +
					"of adapter '" + deviceSpiInternal.getAdapterName() + "' is already removed";
			// The first problem found keeps its code and message; later ones do not overwrite
			// them.
			if (apiCode == API_CODE_SUCCESS) {
				errorMessage = message;
				apiCode = API_CODE_REMOVED;
			}
			if (LogInternal.getDebugDevices()) {
				LogInternal.debugDevices(message);
			}
			return;
		}

		// API device managers are asked in reverse order; if any refuses, the rest of the API data
		// is left untouched.
		for (int i = apiDeviceManagers.size(); i-- > 0;) {
			if (!apiDeviceManagers.get(i).removeApiData(this, deviceRemovingData, deviceInternal)) {
				return;
			}
		}

		// Old values are taken before the API data is removed, so changes can be reported
		String oldName = deviceInternal.getName();
		String oldVendor = deviceInternal.getVendor();
		String oldVersion = deviceInternal.getVersion();
		String oldType = deviceInternal.getType();
		DAPropertyArray<String> oldApiProperties = deviceInternal.getApiProperties();
		boolean removing = false;
		boolean isVisible = deviceInternal.isVisible();

		// Remove API data for the adapter and instance
		removing = deviceInternal.setApiName(null);
		if (isVisible) {
			String name = deviceInternal.getName();
			if (oldName != name && (oldName == null ? true 
					: !oldName.equals(name))) {
				for (int i = apiDeviceManagers.size(); i-- > 0;) {
					apiDeviceManagers.get(i).deviceNameChanged(null, deviceInternal, oldName, name);
				}
			}
		}

		removing |= deviceInternal.setApiVendor(null);
		if (isVisible) {
			String vendor = deviceInternal.getVendor();
			if (oldVendor != vendor && (oldVendor == null ? true 
					: !oldVendor.equals(vendor))) {
				for (int i = apiDeviceManagers.size(); i-- > 0;) {
					apiDeviceManagers.get(i).deviceVendorChanged(deviceInternal, oldVendor, vendor);
				}
			}
		}

		removing |= deviceInternal.setApiVersion(null);
		if (isVisible) {
			String version = deviceInternal.getVersion();
			if (oldVersion != version && (oldVersion == null ? true 
					: !oldVersion.equals(version))) {
				for (int i = apiDeviceManagers.size(); i-- > 0;) {
					apiDeviceManagers.get(i).deviceVersionChanged(deviceInternal, oldVersion, version);
				}
			}
		}

		removing |= deviceInternal.setApiType(null);
		if (isVisible) {
			String type = deviceInternal.getType();
			if (oldType != type && (oldType == null ? true 
					: !oldType.equals(type))) {
				for (int i = apiDeviceManagers.size(); i-- > 0;) {
					apiDeviceManagers.get(i).deviceTypeChanged(deviceInternal, oldType, type);
				}
			}
		}

		// A false result from setApiProperties counts as a change here, unlike the other setters
		// whose true result marks a change.
		if (!deviceInternal.setApiProperties(null)) {
			removing = true;
			if (isVisible) {
				deviceManager.deviceApiAdditionalPropertiesChanged(deviceInternal, oldApiProperties, null);
			}
		}

		deviceInternal.removeUserPollingIntervals();

		// Config status 102 is switched to 103 so the change reaches the storage.
		if (deviceInternal.getConfigStatus() == 102) {
			// Change config status for storage
			removing = true;
			deviceInternal.setConfigStatus((byte) 103);
		}

		// Update the storage, if modifications happen and the device is visible
		if (removing && isVisible) {
			deviceManager.storeDevice(deviceInternal);
		}
	}

	public DeviceRemovingList getDeviceRemovingList() {
		return deviceRemovingList;
	}

	public final ArrayList<DeviceSpiRemovingData> getRemovedDevices() {
		return removedDevices;
	}

	public final void setRemovedDevices(ArrayList<DeviceSpiRemovingData> removedDevices) {
		this.removedDevices = removedDevices;
	}

	public final byte getSpiCode() {
		return spiCode;
	}

	public final void setSpiCode(byte spiCode) {
		this.spiCode = spiCode;
	}

	public final RuntimeException getException() {
		return exception;
	}

	public final void setException(RuntimeException spiException) {
		this.exception = spiException;
	}

	public final Error getError() {
		return error;
	}

	public final void setError(Error spiError) {
		this.error = spiError;
	}

	public final void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public void setApiCode(int apiCode) {
		this.apiCode = apiCode;
	}

	public final int getApiCode() {
		return apiCode;
	}
}
