/*
 * Adds a device found automatically for an adapter whose name and SPI operation are given at
 * construction. process looks up the existing device without attaching, withdraws any pending
 * adding device from the API managers, and completes the SPI add with no event list. Failures are
 * reported without removal from storage, and success ends by finishing the SPI operation.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import java.util.ArrayList;

public class OperationCreateAuto extends OperationCreate {
	/* ----------------------------------------------------------Constructor------------------------------------------------------------- */

	public OperationCreateAuto(DeviceManager deviceManager, SpiDeviceManager spiDeviceManager, String adapterName, OperationAddSpi operationAddSpi) {
		init(deviceManager, spiDeviceManager);
		init(adapterName, operationAddSpi);
	}


	/* ----------------------------------------------------Operations------------------------------------------------------------- */

	protected void process() {
		// Unlike the adapter-added path, an existing device does not stop the add here;
		// deviceAdded runs whatever the lookup found.
		spiDeviceManager.deviceAddingGetExistingDevice(operationAddSpi, false, false);
		
		HomeDeviceSpiInternal addingDeviceSpiInternal = operationAddSpi.getAddingHomeDeviceSpiInternal();
		HomeDeviceInternal addingDeviceInternal = addingDeviceSpiInternal == null ? null : addingDeviceSpiInternal.getDeviceInternal();
		if (addingDeviceInternal != null) {
			ArrayList<ApiDeviceManager> apiDeviceManagers = deviceManager.getApiDeviceManagers();
			for (int i = apiDeviceManagers.size(); i-- > 0;)
				apiDeviceManagers.get(i).removeDeviceAdding(addingDeviceInternal);
		}

		spiDeviceManager.deviceAdded(operationAddSpi, null, null, false, false, false, false);
		deviceSpiInternal = operationAddSpi.getHomeDeviceSpiInternal();
	}

	/**
	 * The failure notice runs under the lock only while device access is open, and mapping
	 * disposal follows outside it.
	 */
	protected void processException(RuntimeException ex, Error er) {
		synchronized (deviceManager.getLock()) {
			if (!da.isClosed())
				super.processException(false);
		}
		this.disposeInvalidDeviceItemMappings();
		this.disposeUninitializedMappings();
	}

	protected void processFinally() {
	}

	protected void processFinish() {
		spiDeviceManager.deviceAddedFinished(operationAddSpi);
	}

	
}
