/*
 * Describes a parent that is created automatically around a device that already exists, and init
 * copies that device's UID and user-UID mark. Child entries reach the same device through
 * getDevice.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;

public class DeviceApiDataCreateAutoExistingDeviceParent extends DeviceApiDataCreateAuto {
	
	// helper
	private DeviceImpl device;
	
	public DeviceApiDataCreateAutoExistingDeviceParent(
			DAPropertyManager propertyManager,
			DAApiDeviceManager apiDeviceManager,
			DeviceImpl device,
			HomeDeviceSpiInternal deviceSpiInternal, 
			OperationAddingSpiDevice operationAdding,
			OperationAddSpi operationAddSpi) {
		super(propertyManager, apiDeviceManager, deviceSpiInternal, operationAdding, operationAddSpi);
		this.device = device;
		
		// initialize
		this.tags = null;
		this.attributes = null;
	}
	
	/**
	 * The device passed to the constructor has to be non-null before this runs, because both
	 * values are read from it.
	 */
	protected void init() {
		// initialize uid
		this.uid = this.device.getUID();
		
		// initialize user uid mark
		this.isUserUID = this.device.isUserUID();
	}
	
	// accessor methods
	
	public DeviceImpl getDevice() {
		return this.device;
	}
}
