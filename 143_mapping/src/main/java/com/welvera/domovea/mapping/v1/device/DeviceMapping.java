package com.welvera.domovea.mapping.v1.device;

import com.welvera.domovea.mapping.v1.ItemLocalizationMapping;

import java.util.List;

/**
 * Interface that represents a device mapping between v1 and v2.
 */
public interface DeviceMapping {
	
	/**
	 * Get the v1 id.
	 * 
	 * @return The v1 id.
	 */
	String getV1Id();
	
	/**
	 * Get the v2 id.
	 * 
	 * @return The v2 id.
	 */
	String getV2Id();
	
	/**
	 * Get the usage.
	 * 
	 * @return The usage.
	 */
	String getUsage();
	
	/**
	 * Get the device datapoints mapping.
	 * 
	 * @return The device datapoints mapping.
	 */
	List<DeviceDatapointMapping> getDeviceDatapointsMapping();
	
	/**
	 * Get the device parameters mapping.
	 * 
	 * @return The device parameters mapping.
	 */
	List<DeviceParameterMapping> getDeviceParametersMapping();
	
	/**
	 * Get the default parameters.
	 * 
	 * @return The default parameters.
	 */
	List<DeviceDefaultParameter> getDeviceDefaultParameters();
	
	/**
	 * Get the default datapoints.
	 * 
	 * @return The default datapoints.
	 */
	List<DeviceDefaultDatapoint> getDeviceDefaultDatapoints();
	
	/**
	 * Get device localizations mapping.
	 * 
	 * @return The device localizations mapping.
	 */
	List<ItemLocalizationMapping> getDeviceLocalizationsMapping();
}
