/*
 * Binds a deviceClassDefinition element through the inherited id and javaClass attributes, adding
 * nothing of its own.
 */
package com.welvera.domovea.devices.manager.impl.xml;

import com.welvera.domovea.devices.manager.DeviceClassDefinition;

public class JAXBDeviceClassDefinition extends AbstractJAXBClassDefinition implements DeviceClassDefinition {

}
