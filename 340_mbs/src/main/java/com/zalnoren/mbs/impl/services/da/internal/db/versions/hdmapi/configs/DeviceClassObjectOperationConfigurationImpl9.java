/*
 * Holds an operation name and its parameter array for a device class object. release hands the
 * instance to ConfigurationPools9, while releaseByPool only nulls both fields so that both getters
 * return null afterwards.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

// IMPL 9 
public class DeviceClassObjectOperationConfigurationImpl9 implements DeviceClassObjectOperationConfiguration9 {

	private String operationName;
	
	private Object[] operationParameters;
	
	public void release() {
		ConfigurationPools9.release(this);
	}
	
	public void releaseByPool() {
		operationName = null;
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
