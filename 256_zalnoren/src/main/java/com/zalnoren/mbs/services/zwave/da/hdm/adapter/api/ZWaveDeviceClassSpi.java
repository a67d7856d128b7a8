package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Lifecycle: init with the network access, then the process, read and poll callbacks, then
 * dispose.
 */
@ConsumerType
public interface ZWaveDeviceClassSpi {

	public Class<?> getDeviceClassInterface();

	/**
	 * Throws when the device gives too little information, or is not supported by this SPI.
	 */
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
																		ZWaveUnsupportedDeviceException;

	public void dispose();

	public void processWakeUp();

	public void processNIF();

	public void doInitialRead();

	public void doFakeInitialRead();

	public void poll() throws Exception;

	/**
	 * used to construct a specific unique id for the device
	 * 
	 * @return String that is used as unique sub id of the device
	 */
	public String getUIDPostfix();

}
