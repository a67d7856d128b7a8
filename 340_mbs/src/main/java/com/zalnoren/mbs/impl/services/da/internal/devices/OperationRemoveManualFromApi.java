package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.LogInternal;

/**
 * Class for removing home device when a method from 
 * Device Access API is invoked.
 * 
 *
 */
public abstract class OperationRemoveManualFromApi extends OperationRemoveManual {
	/**
	 * The SPI device manager is null until removeHomeDeviceSecure takes it from the device being
	 * removed.
	 */
	protected OperationRemoveManualFromApi(DeviceManager deviceManager) {
		super(deviceManager, null);
	}

	public void removeHomeDeviceSecure(String uid, boolean hasRemoveArguments, int removeArguments) {
		HomeDeviceInternal deviceInternal;
		// A null UID ends the operation with API_CODE_UID_NULL instead of an exception.
		if (uid == null) {
			errorMessage = "An application removes device with null device UID";
			apiCode = API_CODE_UID_NULL;
			if (LogInternal.getDebugDevices()) {
				LogInternal.debugDevices(errorMessage);
			}
			return;
		}
		
		String adapterName;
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
			deviceInternal = getDeviceInternal(uid);
			// If the device is already removed the purpose of the operation is 
			// accomplished.
			if (deviceInternal == null) {
				errorMessage = "The device '" + uid + "' is already removed";
				apiCode = API_CODE_REMOVED;
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices(errorMessage);
				}
				return;
			}
		}

		// The device is read after the lock is released; removeHomeDeviceInternal looks it up
		// again under the lock.
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
		adapterName = deviceSpiInternal.getAdapterName();
		spiDeviceManager = deviceSpiInternal.getSpiDeviceManager();

		spiDeviceManager.addingRemovingDeviceBegin(adapterName);
		try {
			// API removals always remove from the adapter, never force removal after a failure,
			// keep user data and count as user requests.
			removeHomeDeviceInternal(uid, adapterName, true, false, false, true, hasRemoveArguments, 
					removeArguments);
		} finally {
			spiDeviceManager.addingRemovingDeviceFinish(adapterName);
		}
	}
}
