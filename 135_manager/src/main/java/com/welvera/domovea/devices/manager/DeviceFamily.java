/*
 * Gives a device family's id together with its name.
 */
package com.welvera.domovea.devices.manager;

public interface DeviceFamily {

	public String getId();

	public String getName();

}
