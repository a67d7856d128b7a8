/*
 * Removes a home device on request in two locked phases with an unlocked adapter call between
 * them. The first phase checks that Device Access is open, resolves the UID through the subclass's
 * getDeviceInternal, builds the removing list and marks its devices REMOVING. The adapter call's
 * outcome, held in spiCode, decides whether the whole list is dropped and which apiCode is
 * reported. The second phase rechecks the closed state and runs the base class HDM removal; then
 * the mapping manager is notified without holding the lock. Callers read the outcome from apiCode,
 * errorMessage, exception and error.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;

import java.util.ArrayList;

/**
 * Class for removing home device when a method from 
 * HDM or Device Access API is invoked.
 * 
 *
 */
public abstract class OperationRemoveManual extends OperationRemove {

	protected OperationRemoveManual(DeviceManager deviceManager, 
			SpiDeviceManager spiDeviceManager) {
		super(deviceManager, spiDeviceManager);
	}

	/**
	 * If toRemoveFromAdapter is false, no device is marked REMOVING. If toRemoveWhenRemoveFailed
	 * is true, every device in the list is removed from HDM whatever the adapter reports.
	 */
	protected void removeHomeDeviceInternal(String uid, String adapterName, 
			boolean toRemoveFromAdapter, boolean toRemoveWhenRemoveFailed, boolean toRemoveUserData, 
			boolean isRemovedByUser, boolean hasRemoveArguments, int removeArguments) {
		HomeDeviceSpiInternal deviceSpiInternal;
		boolean hasParent;

		synchronized (lock) {
			if (da.isClosed()) {
				errorMessage = "The Device Access is stopped and the device '" + uid + "' cannot be removed";
				apiCode = API_CODE_NOT_REGISTERED;
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage);
				}
				return;
			}
			HomeDeviceInternal deviceInternal = getDeviceInternal(uid);
			if (deviceInternal == null) {
				errorMessage = "The device '" + uid + "' is already removed";
				apiCode = API_CODE_REMOVED;
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage);
				}
				return;
			}

			deviceSpiInternal = deviceInternal.getDeviceSpiInternal();

			hasParent = deviceSpiInternal.hasParent();

			// Create the removing list before the device is removed from the adapter
			spiDeviceManager.createRemoveDeviceList(deviceRemovingList, deviceSpiInternal);
			// If nothing is removed (from adapter), do not set this status to devices
			if (toRemoveFromAdapter) {
				// setStatusRemoving saves each device's previous status in mainStatuses, so
				// setOldStatus can later restore the devices that are still REMOVING.
				setStatusRemoving();
			}
		}

		// ---------- Remove the device from SPI ----------
		try {
			// This runs outside the lock and receives this operation. spiCode is read right after
			// it, so the adapter's outcome has to arrive through this object's state.
			spiDeviceManager.removeHomeDeviceFromAdapter(this, deviceSpiInternal, adapterName, 
					hasParent, toRemoveFromAdapter, uid, hasRemoveArguments, removeArguments);
		} catch (RuntimeException ex) {
			// A thrown RuntimeException or Error is kept and mapped like a reported failure rather
			// than propagated. The HDM phase still runs and restores the saved statuses.
			spiCode = SPI_CODE_DO_NOT_REMOVE_RUNTIME_EXCEPTION;
			errorMessage = "Exception occurred while removing device from adapter";
			exception = ex;
		} catch (Error er) {
			spiCode = SPI_CODE_DO_NOT_REMOVE_ERROR;
			errorMessage = "Error occurred while removing device from adapter";
			error = er;
		}

		// Only SPI_CODE_REMOVE_ALL removes all devices
		boolean toRemoveAll = false;

		// SPI_CODE_DEFAULT has no case here. Like SPI_CODE_DO_NOT_REMOVE, it leaves apiCode
		// unchanged, which is API_CODE_SUCCESS unless it was set earlier.
		switch (spiCode) {
			case SPI_CODE_REMOVE_ALL: {
				// Remove the device and its children
				toRemoveAll = true;
				break;
			}
			case SPI_CODE_NOT_REMOVED_EXCEPTION: {
				toRemoveAll = false;
				apiCode = API_CODE_REMOVING;
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage, exception);
				}
				break;
			}
			case SPI_CODE_ILLEGAL_STATE_EXCEPTION: {
				toRemoveAll = false;
				apiCode = API_CODE_UNALLOWED_OPERATION;
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage, exception);
				}
				break;
			}
			case SPI_CODE_DO_NOT_REMOVE_RUNTIME_EXCEPTION: {
				toRemoveAll = false;
				apiCode = API_CODE_RUNTIME_EXCEPTION;
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage, exception);
				}
				break;
			}
			case SPI_CODE_DO_NOT_REMOVE_ERROR: {
				toRemoveAll = false;
				apiCode = API_CODE_ERROR;
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage, error);
				}
				break;
			}
			case SPI_CODE_DO_NOT_REMOVE: {
				toRemoveAll = false;
				break;
			}
			case SPI_CODE_CHILD_SPI: {
				toRemoveAll = false;
				errorMessage = "The device '" + uid + "' cannot be removed. There is child device with existing HomeDeviceSpi";
				apiCode = API_CODE_CHILD_SPI;
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage);
				}
				break;
			}
			case SPI_CODE_UNSUPPORTED_OPERATION: {
				toRemoveAll = false;
				// Only a user-initiated removal reports the unsupported operation as an API error;
				// otherwise apiCode stays as it was.
				if (isRemovedByUser) {
					apiCode = API_CODE_UNSUPPORTED_OPERATION;
				}
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage);
				}
				break;
			}
			case SPI_CODE_INVALID_ARGUMENT: {
				toRemoveAll = false;
				apiCode = API_CODE_INVALID_ARGUMENT;
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage);
				}
				break;
			}
			case SPI_CODE_CHILD_DEVICE: {
				toRemoveAll = false;
				// With user data kept, the HDM phase skips removeApiData for the devices the
				// adapter did not remove.
				toRemoveUserData = false;
				errorMessage = "The protocol adapter '" + adapterName + "' supports operation to remove " +
						"only parent devices. The device '" + uid + "' is child device and will not be" +
						" removed";
				apiCode = API_CODE_CHILD_DEVICE;
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage);
				}
				break;
			}
		}

		// This overrides every case above, including a thrown exception, so the device and its
		// children still leave HDM and reach the mapping manager.
		if (toRemoveWhenRemoveFailed) {
			toRemoveAll = true;
		}

		removeHomeDeviceFromHDM(uid, adapterName, toRemoveAll, toRemoveUserData);
	}

	private void removeHomeDeviceFromHDM(String uid, String adapterName, 
			boolean toRemoveAll, boolean toRemoveUserData) {
		// The closed check is repeated because the lock was released while the adapter ran.
		synchronized (lock) {
			// In this moment the DA can change its state
			if (da.isClosed()) {
				errorMessage = "The Device Access is stopped and the device '" + uid + "' cannot be removed";
				apiCode = API_CODE_NOT_REGISTERED;
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage);
				}
				return;
			}
			removeHomeDeviceFromHDM(adapterName, toRemoveAll, toRemoveUserData);
		}

		// The mapping manager is notified outside the lock and only for the devices removed: the
		// whole removing list or the ones the adapter reported as removed.
		ArrayList<DeviceSpiRemovingData> removedDevicesData = toRemoveAll ? deviceRemovingList.getRemovingData() : getRemovedDevices();

		// Notify the mapping manager about the removed devices
		if (removedDevicesData != null && !removedDevicesData.isEmpty()) {
			MappingManager mappingManager = deviceManager.getMappingManager();
			// With no mapping manager, removal completes without notification.
			if(mappingManager != null) {
				for (DeviceSpiRemovingData deviceRemovingData : removedDevicesData) {
					mappingManager.homeDeviceRemoved(deviceRemovingData.getDeviceSpiInternal());
				}
			}
		}
	}

	/**
	 * Resolves the UID to a device. A null result makes the operation stop with API_CODE_REMOVED.
	 */
	public abstract HomeDeviceInternal getDeviceInternal(String uid);
}
