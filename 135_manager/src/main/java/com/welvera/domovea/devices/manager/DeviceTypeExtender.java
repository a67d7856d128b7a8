/*
 * Bundles the definition, family and device type lists; DeviceManager returns one from
 * getDeviceTypeExtender.
 */
package com.welvera.domovea.devices.manager;

import java.util.List;

public interface DeviceTypeExtender {

	public List<FunctionalItemDefinition> getFunctionalItemDefinitions();

	public List<DeviceClassDefinition> getDeviceClassDefinitions();

	public List<DeviceFamily> getDeviceFamilies();

	public List<DeviceType> getDeviceTypes();

}
