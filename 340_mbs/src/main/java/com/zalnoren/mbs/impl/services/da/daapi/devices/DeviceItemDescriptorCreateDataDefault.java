/*
 * Supplies descriptor create data for a single Java class. The constructor takes a class array
 * from the given pool and fills it with the class's interfaces. The same class is reported as both
 * the adapter and the API object class, and no adapter object class type is given.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceItemDescriptorCreateData;

/**
 * Default implementation of DeviceItemDescriptorCreateData SPI interface.
 */
public class DeviceItemDescriptorCreateDataDefault implements DeviceItemDescriptorCreateData {
	private String objectClassName;
	private Class<?> objectClass;
	private ClassArray objectClassArray;
	
	public DeviceItemDescriptorCreateDataDefault(ClassArrayPool classArrayPool, 
			String objectClassName, Class<?> objectClass) {
		this.objectClassName = objectClassName;
		this.objectClass = objectClass;
		objectClassArray = classArrayPool.get();
		// The passed true and null control how the interfaces are collected and are passed through
		// unchanged.
		CommonUtility.getClassInterfaces(objectClass, objectClassArray, null, true);
	}

	@Override
	public String getAdapterObjectClassName() {
		return objectClassName;
	}
	
	@Override
	public ClassArray getAdapterObjectClassArray() {
		return objectClassArray;
	}
	
	@Override
	public Class<?> getAdapterObjectClass() {
		return objectClass;
	}

	@Override
	public String getAdapterObjectClassType() {
		// Always null here; callers must not rely on a class type string from this implementation.
		return null;
	}

	@Override
	public Class<?> getApiObjectClass() {
		return objectClass;
	}
}
