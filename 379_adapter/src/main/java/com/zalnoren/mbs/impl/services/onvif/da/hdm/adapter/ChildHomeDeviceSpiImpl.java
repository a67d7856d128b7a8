/*
 * Child home device that reports its status, error, ONVIF device, vendor and version from its
 * parent and forwards status changes to that parent, while keeping its own name, properties and
 * device-class objects from the base class.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.onvif.OnvifDevice;

/**
 * ChildHomeDeviceSpiImpl represents a child HomeDevice that takes its
 * status, error, vendor and version from its parent device.
 */
public class ChildHomeDeviceSpiImpl extends BasicHomeDeviceSpi {
	private BasicHomeDeviceSpi parentDevice;
	private String dcProviderID;


	public ChildHomeDeviceSpiImpl(BasicHomeDeviceSpi parent, String dcProviderID) {
		this.parentDevice = parent;
		this.dcProviderID = dcProviderID;
		this.logHeader = "[ChildHomeDeviceSpiImpl]: ";
	}

	protected String getDcProviderID() {
		return dcProviderID;
	}

	@Override
	public int getStatus() {
		return parentDevice.getStatus();
	}

	public String getParentUID() {
		return parentDevice.getUID();
	}

	public String[] getChildUIDs() {
		// A child never reports children of its own.
		return null;
	}

	@Override
	public HomeDeviceError getError() {
		return parentDevice.getError();
	}

	@Override
	public OnvifDevice getOnvifDevice() {
		return parentDevice.getOnvifDevice();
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
	public void setStatus(int status, HomeDeviceError reason, boolean deviceLost) {
		// Setting a child's status changes the parent, so every child of that parent then reports
		// the new status.
		parentDevice.setStatus(status, reason, deviceLost);
	}

	protected BasicHomeDeviceSpi getParent() {
		return parentDevice;
	}
}
