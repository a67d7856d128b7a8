/*
 * Parameter mapping whose only data are the inherited v1 and v2 attributes.
 */
package com.welvera.domovea.mapping.v1.device.jaxb;

import com.welvera.domovea.mapping.v1.device.DeviceParameterMapping;

public class JAXBDeviceParameterMapping extends AbstractV1ToV2Mapping implements DeviceParameterMapping {

}
