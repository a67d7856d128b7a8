package com.zalnoren.mbs.impl.services.da.internal.devices;

/**
 * Class for removing home devices when a notification in 
 * HomeDeviceSpi instance is made.
 * 
 *
 */
public class OperationRemoveAuto extends OperationRemove {

	public OperationRemoveAuto(DeviceManager deviceManager, 
			SpiDeviceManager spiDeviceManager) {
		super(deviceManager, spiDeviceManager);
	}

	/**
	 * An automatic removal always removes the whole removing list and the API data, since the
	 * adapter has already dropped the device.
	 */
	public void deviceRemoved(HomeDeviceSpiInternal deviceSpiInternal, 
			String adapterName) {
		spiDeviceManager.createRemoveDeviceList(deviceRemovingList, deviceSpiInternal);
		setStatusRemoving();
		removeHomeDeviceFromHDM(adapterName, true, true);
	}
}
