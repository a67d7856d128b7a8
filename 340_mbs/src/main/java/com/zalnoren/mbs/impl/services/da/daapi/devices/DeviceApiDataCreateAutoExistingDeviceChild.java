/*
 * Describes a child device that is created automatically and tied either to a parent that is
 * itself being created automatically or to an existing device held in a wrapper. Each constructor
 * stores one kind of parent and sets the other field to null. init and getDevice choose their
 * source by testing whether the create-parent field is null, and in both cases the child takes its
 * UID and user-UID mark from the parent's side.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;

public class DeviceApiDataCreateAutoExistingDeviceChild extends DeviceApiDataCreateAuto {
	
	// helper
	private DeviceApiDataCreateAutoExistingDeviceParent createParentDeviceApiData;
	/**
	 * When the constructor is given a non-null parent, only one of these two fields is non-null.
	 */
	private DeviceApiDataExistingDevice existingParentDeviceApiData;
	
	// constructor
	
	public DeviceApiDataCreateAutoExistingDeviceChild(
			DAPropertyManager propertyManager,
			DAApiDeviceManager apiDeviceManager,
			DeviceApiDataCreateAutoExistingDeviceParent parentDeviceApiData,
			HomeDeviceSpiInternal deviceSpiInternal, 
			OperationAddingSpiDevice operationAdding,
			OperationAddSpi operationAddSpi) {
		super(propertyManager, apiDeviceManager, deviceSpiInternal, operationAdding, operationAddSpi);
		this.createParentDeviceApiData = parentDeviceApiData;
		this.existingParentDeviceApiData = null;
		
		// initialize
		this.tags = null;
		this.attributes = null;
	}
	
	public DeviceApiDataCreateAutoExistingDeviceChild(
			DAPropertyManager propertyManager,
			DAApiDeviceManager apiDeviceManager,
			DeviceApiDataExistingDevice parentDeviceApiData,
			HomeDeviceSpiInternal deviceSpiInternal, 
			OperationAddingSpiDevice operationAdding,
			OperationAddSpi operationAddSpi) {
		super(propertyManager, apiDeviceManager, deviceSpiInternal, operationAdding, operationAddSpi);
		this.existingParentDeviceApiData = parentDeviceApiData;
		this.createParentDeviceApiData = null;
		
		// initialize
		this.tags = null;
		this.attributes = null;
	}
	
	protected void init() {
		// This null test picks the branch: a create-parent gives the UID and mark directly, and
		// otherwise both are read from the device in the existing-device wrapper.
		if (this.createParentDeviceApiData != null) {
			// initialize uid
			this.uid = this.createParentDeviceApiData.getUID();
			
			// initialize user uid mark
			this.isUserUID = this.createParentDeviceApiData.isUserUID();
		}
		else {
			// initialize uid
			DeviceImpl device = this.existingParentDeviceApiData.getDevice();
			this.uid = device.getUID();
			
			// initialize user uid mark
			this.isUserUID = device.isUserUID();
		}
	}
	
	// accessor methods
	
	public DeviceImpl getDevice() {
		// Uses the same null test as init and returns either the create-parent's device or the
		// wrapper's device.
		return (this.createParentDeviceApiData != null) ? this.createParentDeviceApiData.getDevice() : this.existingParentDeviceApiData.getDevice();
	}
}
