/*
 * Home device that keeps its own UID, name, properties and DCOs from the base class but takes
 * status, error, vendor, version and the BluetoothLEDevice from its parent, whose UID it reports
 * as its parent.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;

/**
 * The ChildHomeDevice implements available functionality, everything else is delegated to the parent device.
 */
public class ChildHomeDeviceSpiImpl extends BasicHomeDeviceSpi {

	private BasicHomeDeviceSpi parentDevice;
	private String dcProviderID;

	public ChildHomeDeviceSpiImpl(BasicHomeDeviceSpi parentDevice, String dcProviderID) {
		this.parentDevice = parentDevice;
		this.dcProviderID = dcProviderID;
	}
	
	protected String getDcProviderID() {
		return this.dcProviderID;
	}

	@Override
	public int getStatus() {
		return parentDevice.getStatus();
	}

	@Override
	public String getParentUID() {
		return parentDevice.getUID();
	}

	@Override
	public String[] getChildUIDs() {
		// A child reports no children of its own.
		return null;
	}

	@Override
	public HomeDeviceError getError() {
		return parentDevice.getError();
	}

	@Override
	public BluetoothLEDevice getBluetoothLeDevice() {
		return parentDevice.getBluetoothLeDevice();
	}

	@Override
	public String getVendor() {
		return parentDevice.getVendor();
	}

	@Override
	public String getVersion() {
		return parentDevice.getVersion();
	}

	@Override
	public void setStatus(int status, HomeDeviceError error, boolean refresh) {
		// Status is written to the parent, so it shows on the parent and on every child that reads
		// status through it.
		parentDevice.setStatus(status, error, refresh);;
	}
}
