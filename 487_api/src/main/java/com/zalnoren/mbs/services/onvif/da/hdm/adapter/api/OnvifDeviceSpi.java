package com.zalnoren.mbs.services.onvif.da.hdm.adapter.api;

import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.onvif.OnvifDevice;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * SPI interface to expose ONVIF protocol specific functionality to the {@link OnvifDcSpi} device class objects. This
 * interface is implemented by the ONVIF device adapter.
 *
 * @see HomeDeviceSpi
 */
@ProviderType
public interface OnvifDeviceSpi extends HomeDeviceSpi {
	
	/**
	 * Provider type: only the ONVIF adapter implements this, so methods can be added with a minor
	 * version change.
	 */
	public HomeDeviceAdminSpi getHomeDeviceAdminSpi();

	public OnvifDevice getOnvifDevice();

	/**
	 * Called by a device class object to report a changed property value.
	 */
	public void deviceClassObjectPropertyChanged(OnvifDcSpi dcSpi, String propertyName, Object propertyValue);

	public void homeDevicePropertiesChanged(Map<String, String> properties);
}
