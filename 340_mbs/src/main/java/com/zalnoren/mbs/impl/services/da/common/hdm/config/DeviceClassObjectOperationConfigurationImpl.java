/*
 * Holds one operation name with its parameter values for a device class configuration; release
 * hands it to ConfigurationPools, and releaseByPool clears both fields.
 */
package com.zalnoren.mbs.impl.services.da.common.hdm.config;

import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectOperationConfiguration;

/**
 * Implementation of <code>DeviceClassObjectOperationConfiguration</code>.
 * 
 * @see com.zalnoren.mbs.services.hdm.config.DeviceClassObjectOperationConfiguration
 */
public class DeviceClassObjectOperationConfigurationImpl implements DeviceClassObjectOperationConfiguration {
	
	private String   operationName;
	/**
	 * The setter stores the caller's array reference itself, and clearing drops the reference
	 * without touching its elements.
	 */
	private Object[] operationParameters;
	
	public void release() {
		ConfigurationPools.release(this);
	}

	public void releaseByPool() {
		operationName       = null;
		operationParameters = null;
	}

	public String getOperationName() {
		return operationName;
	}

	public Object[] getOperationParameters() {
		return operationParameters;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public void setOperationParameters(Object[] operationParameters) {
		this.operationParameters = operationParameters;
	}

}
