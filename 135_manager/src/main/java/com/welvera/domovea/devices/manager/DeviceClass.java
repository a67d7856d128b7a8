/*
 * Read-only view of a device class, giving its identifying strings and a list of Parameter
 * entries.
 */
package com.welvera.domovea.devices.manager;

import java.util.List;

public interface DeviceClass {

	public String getDeviceClassId();

	public String getName();

	public String getPrefix();

	public String getAvailableIf();

	public List<Parameter> getParameters();
}
