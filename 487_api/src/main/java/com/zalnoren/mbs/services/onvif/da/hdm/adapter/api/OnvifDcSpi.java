package com.zalnoren.mbs.services.onvif.da.hdm.adapter.api;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The SPI interface that presents device class object provided by a device adapter. 
 */
@ConsumerType
public interface OnvifDcSpi extends DeviceClassObjectSpi, FunctionalItem {
	/**
	 * Identifies the ONVIF service this device class object works on.
	 */
	public String getServiceId();

	void initialize() throws HomeDeviceException;

	void deinitialize();

	/**
	 * Links this object to the ONVIF device adapter it belongs to, which it uses to report
	 * property changes.
	 */
	public void setDeviceSpi(OnvifDeviceSpi deviceSpi);
}
