/*
 * Implements a device class object by passing every query, polling setting and refresh straight to
 * a kernel object that each instance creates for itself. The two name getters hand back a copy of
 * the kernel's array instead of the array itself. Subclasses must supply getMethodIndex and
 * methodSecure.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Implementation of the {@link DeviceClassObject}. 
 *
 */
public abstract class DeviceClassObjectApiImpl implements DeviceClassObject {
    /**
     * The field is public and not final, so assigning a new kernel changes what every method below
     * returns.
     */
    public DeviceClassObjectApiKernel kernel = new DeviceClassObjectApiKernel();
    
    protected DeviceClassObjectApiImpl() {
    }

    public String getDeviceClass() {
        return kernel.getDeviceClass();
    }

    @Override
    public String[] getPropertyNames() {
        String[] names = kernel.getPropertyNames();
        // A shallow copy keeps callers from rearranging the kernel's own array; a null result
        // stays null.
        return names == null ? null : names.clone();
    }

    public String[] getOperationNames() {
        String[] names = kernel.getOperationNames();
        return names == null ? null : names.clone();
    }

    @Override
    public String getType() {
        return kernel.getType();
    }

    public Map<String, Object> getPropertyMetaData(String propertyName) {
        return kernel.getPropertyMetaData(propertyName);
    }

    public Map<String, String> getOperationMetaData(String operationName) {
        return kernel.getOperationMetaData(operationName);
    }

    public void setPollingInterval(long refreshInterval, String propertyName) {
        kernel.setPollingInterval(refreshInterval, propertyName);
    }

    public long getPollingInterval(String propertyName) {
        return kernel.getPollingInterval(propertyName);
    }
    
    public void refresh(String propertyName) {
        kernel.refresh(propertyName);
    }
    
	public HomeDevice getHomeDevice() {
		return kernel.getDevice();
	}

	/**
	 * Both abstract methods must be implemented before a concrete subclass can be created.
	 */
	public abstract Object methodSecure(int methodIndex, Object method, Object[] args) throws Throwable;
	
	public abstract int getMethodIndex(Method method);
}
