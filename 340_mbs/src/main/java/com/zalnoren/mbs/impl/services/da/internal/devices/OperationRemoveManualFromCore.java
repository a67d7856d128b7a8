package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;

/**
 * Class for removing home device when a method from 
 * HDM is invoked.
 * 
 *
 */
public abstract class OperationRemoveManualFromCore extends OperationRemoveManual {
	protected OperationRemoveManualFromCore(DeviceManager deviceManager, 
			SpiDeviceManager spiDeviceManager) {
		super(deviceManager, spiDeviceManager);
	}

	/**
	 * Removes the home device with the given UID and its children. Returns true
	 * on success, false or throws the adapter's exception otherwise.
	 */
	public final boolean removeHomeDeviceByHDM(String uid, String adapterName, boolean toRemoveFromAdapter, 
			boolean toRemoveWhenRemoveFailed, boolean toRemoveUserData, boolean isRemovedByUser, 
			boolean hasRemoveArguments, int removeArguments) {
		// A null UID throws IllegalArgumentException before the adapter is marked busy.
		if (uid == null) {
			Utility.throwIllegalArgumentException("The device with null device UID is removing", 
					LogInternal.DEVICES);
		}
		spiDeviceManager.addingRemovingDeviceBegin(adapterName);
		try {
			removeHomeDeviceInternal(uid, adapterName, toRemoveFromAdapter, 
					toRemoveWhenRemoveFailed, toRemoveUserData, isRemovedByUser, 
					hasRemoveArguments, removeArguments);
			// Adapter failures are rethrown to the HDM caller; other codes such as REMOVED,
			// REMOVING or CHILD_SPI return false.
			switch (apiCode) {
				case API_CODE_SUCCESS:
					return true;
				case API_CODE_UNSUPPORTED_OPERATION:
					throw new UnsupportedOperationException(errorMessage);
				case API_CODE_INVALID_ARGUMENT:
					throw new IllegalArgumentException(errorMessage);
				case API_CODE_RUNTIME_EXCEPTION:
				case API_CODE_UNALLOWED_OPERATION:
					throw exception;
				case API_CODE_ERROR:
					throw error;
			}
			return false;
		} finally {
			spiDeviceManager.addingRemovingDeviceFinish(adapterName);
		}
	}
}
