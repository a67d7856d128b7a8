/*
 * Pairs an adapter type string with the device classes it provides.
 */
package com.welvera.domovea.devices.manager;

import java.util.List;

public interface Adapter {

	public String getType();

	public List<DeviceClass> getDeviceClasses();

}
