/*
 * Declares the calls for reading or writing a property and invoking an operation on a given device
 * class object; each call may throw any Throwable.
 */
package com.zalnoren.mbs.impl.services.da.internal.mapping;

import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;

public interface ApiMappingManager {

	public void setProperty(DeviceClassObjectInternal dco, String property, Object value) throws Throwable;

	public Object getProperty(DeviceClassObjectInternal dco, String property) throws Throwable;

	public Object invokeOperation(DeviceClassObjectInternal dco, String operation, Object subOperation,
	    Object[] arguments) throws Throwable;
}
