/*
 * Holds a property name, a value and an optional polling interval for a device class object.
 * Instances are handed to ConfigurationPools9 on release, and releaseByPool nulls all three
 * fields.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

// IMPL 9 
public class DeviceClassObjectPropertyConfigurationImpl9 implements DeviceClassObjectPropertyConfiguration9 {
	
	private String propertyName;
	
	private Object propertyValue;
	
	/**
	 * Kept as a Number so that absence can be null, and the long getter and setter map null to and
	 * from -1. For example, setPollingInterval(-1) picks the long overload by widening, stores
	 * null, and getPollingInterval then returns -1, while 5000 is stored as a Long.
	 */
	private Number pollingInterval;
	
	public void release() {
		ConfigurationPools9.release(this);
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
	
	/**
	 * Stores any Number as given, and the getter truncates it through longValue, so a Double of
	 * 2.7 reads back as 2.
	 */
	public void setPollingInterval(Number pollingInterval) {
		this.pollingInterval = pollingInterval;
	}
	
	public void setPollingInterval(long pollingInterval) {
		this.pollingInterval = pollingInterval == -1 ? null : new Long(pollingInterval);
	}
	
}
