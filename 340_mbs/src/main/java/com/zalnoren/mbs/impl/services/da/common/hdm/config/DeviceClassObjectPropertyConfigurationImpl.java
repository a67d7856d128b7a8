/*
 * Holds one property's name, value and optional polling interval for a device class configuration;
 * release hands it to ConfigurationPools, and releaseByPool nulls all three fields.
 */
package com.zalnoren.mbs.impl.services.da.common.hdm.config;

import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectPropertyConfiguration;

/**
 * Implementation of <code>DeviceClassObjectPropertyConfiguration</code>.
 *
 * @see com.zalnoren.mbs.services.hdm.config.DeviceClassObjectPropertyConfiguration
 */
public class DeviceClassObjectPropertyConfigurationImpl implements DeviceClassObjectPropertyConfiguration {
	
	private String propertyName;
	private Object propertyValue;
	/**
	 * Null means unset and is read back as -1 by getPollingInterval.
	 */
	private Number pollingInterval;
	
	public void release() {
		ConfigurationPools.release(this);
	}
	
	public void releaseByPool() {
		propertyName = null;
		propertyValue = null;
		pollingInterval = null;
	}
	
	public String getPropertyName() {
		return propertyName;
	}
	
	public Object getPropertyValue() {
		return propertyValue;
	}

	public long getPollingInterval() {
		return pollingInterval == null ? -1 : pollingInterval.longValue();
	}
	
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
	
	public void setPropertyValue(Object propertyValue) {
		this.propertyValue = propertyValue;
	}
	
	public void setPollingInterval(Number pollingInterval) {
		this.pollingInterval = pollingInterval;
	}
	
	/**
	 * A -1 argument clears the interval to null, so setting -1 and then getting yields -1; other
	 * values, including other negatives, are stored as a Long.
	 */
	public void setPollingInterval(long pollingInterval) {
		this.pollingInterval = (pollingInterval == -1) ? null : new Long(pollingInterval);
	}	
}
