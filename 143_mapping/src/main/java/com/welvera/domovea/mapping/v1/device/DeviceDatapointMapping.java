package com.welvera.domovea.mapping.v1.device;

import com.welvera.domovea.mapping.v1.V1ToV2Mapping;

/**
 * Interface that represents a device datapoint mapping between v1 and v2.
 */
public interface DeviceDatapointMapping extends V1ToV2Mapping {

}
