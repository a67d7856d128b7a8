/*
 * Holds one device class object configuration: a device class name and type, a polling interval,
 * and arrays of property and operation configurations. Setters store the arrays by reference.
 * release clears the two strings and passes release on to each element of both arrays.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

// IMPL 9 
public class DeviceClassObjectConfigurationImpl9 implements DeviceClassObjectConfiguration9 {
	
	private String deviceClass;
	
	private String deviceClassType;
	
	/**
	 * Starts at 0, while the serializer treats only -1 as absent, so an interval that was never
	 * set is still flagged and written as 0.
	 */
	private long pollingInterval;
	
	private DeviceClassObjectPropertyConfiguration9[] propertyConfigurations;
	
	private DeviceClassObjectOperationConfiguration9[] operationConfigurations;
	
	public void setDeviceClass(String deviceClass) {
		this.deviceClass = deviceClass;
	}
	
	public String getDeviceClass() {
		return deviceClass;
	}
	
	public void setDeviceClassType(String deviceClassType) {
		this.deviceClassType = deviceClassType;
	}
	
	public String getDeviceClassType() {
		return deviceClassType;
	}
	
	public void setPollingInterval(long pollingInterval) {
		this.pollingInterval = pollingInterval;
	}
	
	public long getPollingInterval() {
		return pollingInterval;
	}

	public void setPropertyConfigurations(DeviceClassObjectPropertyConfiguration9[] propertyConfigurations) {
		this.propertyConfigurations = propertyConfigurations;
	}

	public DeviceClassObjectPropertyConfiguration9[] getPropertyConfigurations() {
		return propertyConfigurations;
	}
	
	public void setOperationConfigurations(DeviceClassObjectOperationConfiguration9[] operationConfigurations) {
		this.operationConfigurations = operationConfigurations;
	}
	
	public DeviceClassObjectOperationConfiguration9[] getOperationConfigurations() {
		return operationConfigurations;
	}
	
	/**
	 * Every element of a non-null array must be non-null, or the loop throws NullPointerException.
	 * Null arrays are skipped, and pollingInterval and the array fields are left as they are.
	 */
	public void release() {
		deviceClass = null;
		deviceClassType = null;
		
		if (propertyConfigurations != null) {
			for (int i = 0; i < propertyConfigurations.length; i++) {
				propertyConfigurations[i].release();
			}
		}
		
		if (operationConfigurations != null) {
			for (int i = 0; i < operationConfigurations.length; i++) {
				operationConfigurations[i].release();
			}
		}
	}
	
}
