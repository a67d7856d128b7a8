/*
 * Describes a child device that is created automatically and takes its identity from its
 * automatically created parent. init copies the parent's UID and user-UID mark, so parent and
 * child end up sharing one UID.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;

public class DeviceApiDataCreateAutoChild extends DeviceApiDataCreateAuto {
	
	// helper
	private DeviceApiDataCreateAutoParent parentDeviceApiData;
	
	// constructor
	
	public DeviceApiDataCreateAutoChild(
			DAPropertyManager propertyManager,
			DAApiDeviceManager apiDeviceManager,
			DeviceApiDataCreateAutoParent parentDeviceApiData,
			HomeDeviceSpiInternal deviceSpiInternal, 
			OperationAddingSpiDevice operationAdding,
			OperationAddSpi operationAddSpi) {
		super(propertyManager, apiDeviceManager, deviceSpiInternal, operationAdding, operationAddSpi);
		this.parentDeviceApiData = parentDeviceApiData;
		
		// initialize
		this.tags = null;
		this.attributes = null;
	}
	
	/**
	 * Copies whatever UID the parent holds at the moment this runs, so the parent's UID has to be
	 * set first.
	 */
	protected void init() {
		// initialize uid
		this.uid = this.parentDeviceApiData.getUID();
		
		// initialize user uid mark
		this.isUserUID = this.parentDeviceApiData.isUserUID();
	}
	
	// accessor methods
	
	public DeviceApiDataCreateAutoParent getParentDeviceApiData() {
		return this.parentDeviceApiData;
	}
}
