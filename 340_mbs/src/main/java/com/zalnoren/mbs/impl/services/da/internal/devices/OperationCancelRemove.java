/*
 * Cancels a pending removal of a device given by UID. The public method rejects a null UID, checks
 * under the shared lock that the Device Access is open and that the subclass lookup finds the
 * device, then brackets the work between addingRemovingDeviceBegin and addingRemovingDeviceFinish
 * for the device's adapter. The inner method repeats both checks, builds a DeviceRemovingList
 * under the lock and hands the cancel itself to the SPI device manager outside it.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;

public abstract class OperationCancelRemove {
	private DACore da;
	private Object lock;

	protected OperationCancelRemove(DeviceManager deviceManager) {
		this.da = deviceManager.getDA();
		this.lock = deviceManager.getLock();
	}

	public void cancelRemoveHomeDeviceSecure(String uid) {
		// The null check runs before any lock is taken.
		if (uid == null) {
			Utility.throwIllegalArgumentException(
					"An application cancel remove of device with null device UID",
					LogInternal.DEVICES);
		}

		HomeDeviceInternal deviceInternal = null;
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices("The Device Access is stopped and removing of the device '"
							+ uid + "' cannot be cancelled");
				}
				return;
			}
			deviceInternal = getDeviceInternal(uid);
			if (deviceInternal == null) {
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices("The device '" + uid + "' is already removed");
				}
				return;
			}
		}

		SpiDeviceManager spiDeviceManager = 
			deviceInternal.getDeviceSpiInternal().getSpiDeviceManager();
		String adapterName = deviceInternal.getAdapterName();

		// finally keeps begin and finish paired for the adapter even when the cancel throws.
		spiDeviceManager.addingRemovingDeviceBegin(adapterName);
		try {
			this.cancelRemoveHomeDeviceInternal(uid, adapterName);
		} finally {
			spiDeviceManager.addingRemovingDeviceFinish(adapterName);
		}
	}

	private void cancelRemoveHomeDeviceInternal(String uid, String adapterName) {
		final HomeDeviceSpiInternal deviceSpiInternal;
		final boolean hasParent;
		final DeviceRemovingList removingList;
		final SpiDeviceManager spiDeviceManager;

		synchronized (this.lock) {
			// The lock was released between the two sections, so closing or removal may have
			// happened in the meantime and is checked again.
			if (this.da.isClosed()) {
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices("The Device Access is stopped and removing of the device '"
							+ uid + "' cannot be cancelled");
				}
				return;
			}
			final HomeDeviceInternal deviceInternal = getDeviceInternal(uid);
			if (deviceInternal == null) {
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices("The device '" + uid + "' is already removed");
				}
				return;
			}

			deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
			hasParent = deviceSpiInternal.hasParent();
			removingList = new DeviceRemovingList();

			spiDeviceManager = deviceSpiInternal.getSpiDeviceManager();

			// The removing list is built while holding the lock so that it matches the device tree
			// as seen by the checks above.
			spiDeviceManager.createRemoveDeviceList(removingList, deviceSpiInternal);
		}

		// The actual cancel runs without the shared lock, using only values captured inside it.
		spiDeviceManager.cancelRemoveHomeDeviceInternal(
				removingList,
				deviceSpiInternal,
				adapterName,
				hasParent,
				uid);
	}

	/**
	 * Both callers invoke this while holding the lock; a null result is treated as the device
	 * already being removed.
	 */
	public abstract HomeDeviceInternal getDeviceInternal(String uid);
}
