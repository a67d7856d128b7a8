package com.welvera.domovea.mapping.v1.device;

import com.welvera.domovea.mapping.v1.V1ToV2Mapping;

/**
 * Interface that represents a device operation mapping between v1 and v2.
 */
public interface DeviceOperationMapping extends V1ToV2Mapping {
	
	/**
	 * Get the v1 parameter.
	 * 
	 * @return The v1 parameter.
	 */
	String getParameterV1();
	
	/**
	 * Get the v2 parameter.
	 * 
	 * @return The v2 parameter.
	 */
	String getParameterV2();
	
	/**
	 * Determine if the device operation use the same parameter value as the device parameter/datapoint.
	 * 
	 * @return <code>true</code> if the device operation use the same parameter value as the device parameter/datapoint, <code>false</code> otherwise.
	 */
	boolean useSameParameterValue();
}
