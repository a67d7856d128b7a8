package com.welvera.domovea.mapping.v1.device;

import com.welvera.domovea.mapping.v1.V1ToV2Mapping;

/**
 * Interface that represents a default datapoint between v1 and v2.
 */
public interface DeviceDefaultDatapoint extends V1ToV2Mapping {
	
	/**
	 * Get the default value.
	 * 
	 * @return The value.
	 */
	String getValue();
}
