/*
 * Links a device class id to a Java class name string.
 */
package com.welvera.domovea.devices.manager;

public interface DeviceClassDefinition {

	public String getId();

	public String getJavaClass();

}
