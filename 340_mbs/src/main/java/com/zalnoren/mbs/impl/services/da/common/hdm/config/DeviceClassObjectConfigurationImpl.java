/*
 * Holds one device class's configuration: its name and type, an optional polling interval, and
 * arrays of per-property and per-operation configurations. release hands the instance to
 * ConfigurationPools, and releaseByPool clears every field and releases each nested configuration.
 * The nested entries are therefore released along with their parent and belong to it.
 */
package com.zalnoren.mbs.impl.services.da.common.hdm.config;

import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectConfiguration;
import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectOperationConfiguration;
import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectPropertyConfiguration;

/**
 * Implementation of <code>DeviceClassObjectConfiguration</code>.
 * 
 * @see com.zalnoren.mbs.services.hdm.config.DeviceClassObjectConfiguration
 */
public class DeviceClassObjectConfigurationImpl implements DeviceClassObjectConfiguration {

	private String                                    deviceClass;
	private String                                    deviceClassType;
	/**
	 * Null means no interval was set; getPollingInterval reports that as -1.
	 */
	private Number                                    pollingInterval;
	private DeviceClassObjectPropertyConfiguration[]  propertyConfigurations;
	private DeviceClassObjectOperationConfiguration[] operationConfigurations;

	public void release() {
		ConfigurationPools.release(this);
	}
	
	/**
	 * Entries of both arrays must be non-null, since each one is released without a check before
	 * the array reference is dropped.
	 */
	public void releaseByPool() {
		deviceClass          = null;
		deviceClassType      = null;
		pollingInterval      = null;
		if (propertyConfigurations != null) {
			for (int i = 0; i < propertyConfigurations.length; ++i) {
				propertyConfigurations[i].release();
			}
			propertyConfigurations = null;
		}
		if (operationConfigurations != null) {
			for (int i = 0; i < operationConfigurations.length; ++i) {
				operationConfigurations[i].release();
			}
			operationConfigurations = null;
		}
	}

	public String getDeviceClass() {
		return deviceClass;
	}

	public String getDeviceClassType() {
		return deviceClassType;
	}

	/**
	 * An unset interval returns -1, and a stored Integer 500 returns 500L.
	 */
	public long getPollingInterval() {
		return pollingInterval == null ? -1 : pollingInterval.longValue();
	}

	public DeviceClassObjectPropertyConfiguration[] getPropertyConfigurations() {
		return propertyConfigurations;
	}

	public DeviceClassObjectOperationConfiguration[] getOperationConfigurations() {
		return operationConfigurations;
	}

	public void setDeviceClass(String deviceClass) {
		this.deviceClass = deviceClass;
	}

	public void setDeviceClassType(String deviceClassType) {
		this.deviceClassType = deviceClassType;
	}

	/**
	 * Stored as given, so passing null also marks the interval as unset.
	 */
	public void setPollingInterval(Number pollingInterval) {
		this.pollingInterval = pollingInterval;
	}
	
	/**
	 * -1 is the unset marker: passing -1 stores null and a later getPollingInterval returns -1
	 * again, while any other value is boxed as a Long.
	 */
	public void setPollingInterval(long pollingInterval) {
		this.pollingInterval = (pollingInterval == -1) ? null : new Long(pollingInterval);
	}

	public void setPropertyConfigurations(DeviceClassObjectPropertyConfiguration[] propertyConfigurations) {
		this.propertyConfigurations = propertyConfigurations;
	}

	public void setOperationConfigurations(DeviceClassObjectOperationConfiguration[] operationConfigurations) {
		this.operationConfigurations = operationConfigurations;
	}

}
