package com.welvera.domovea.devices.knx.dco.provider;

import com.welvera.domovea.devices.knx.service.KnxConfigurationService;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;
import com.zalnoren.util.timer.Timer;

import java.util.Set;

/**
 * <p>
 * This interface serves to describe the extension of the KnxDeviceClassProvider interface.
 * </p>
 * <p>
 * It gives access to the useful services/data concerning the device class associated with this KNX Device Class Provider.
 * </p>
 *
 */
public interface KnxDeviceClassProviderExtended extends KnxDeviceClassProvider {

	/**
	 * Gets the timer object.
	 * 
	 * @return the timer
	 */
	Timer getTimer();
	
	/**
	 * Gets the KnxConfigurationService.
	 * 
	 * @return the KNX configuration service
	 */
	KnxConfigurationService getKnxConfigurationService();
	
	/**
	 * Gets a set containing all the names (keys) of the Datapoints encapsulated by this DCO class/method.
	 * @return the datapoint names
	 */
	Set<String> getAllDatapointNames();
	
	/**
	 * Gets the implementation class name.
	 * @return the implementation class name
	 */
	String getImplementationClassName(); 

}
