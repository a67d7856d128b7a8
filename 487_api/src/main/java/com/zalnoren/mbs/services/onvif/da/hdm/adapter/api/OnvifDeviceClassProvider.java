package com.zalnoren.mbs.services.onvif.da.hdm.adapter.api;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifService;

import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Consumer type: providers implement it, so new methods here break existing implementations.
 */
@ConsumerType
public interface OnvifDeviceClassProvider {
	/**
	 * Names of the ONVIF services this provider can build device class objects for.
	 */
	public Set<String> getSupportedOnvifServices();
	public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses();
	public String getProviderId();
	
	/**
	 * Creates the device class objects for the given {@link OnvifDevice}, {@link OnvifService} and device class.
	 * 
	 * @param onvifDevice the ONVIF device.
	 * @param service the ONVIF service of the device.
	 * @param dcClass the dc class for which to be created.
	 * @return a {@link OnvifDcSpi} instances.
	 * @throws IllegalArgumentException if the arguments are not acceptable for the provider.
	 */
	public OnvifDcSpi[] createDeviceClassObjects(OnvifDevice onvifDevice, OnvifService service, Class<? extends FunctionalItem> dcClass) throws IllegalArgumentException;	
}
