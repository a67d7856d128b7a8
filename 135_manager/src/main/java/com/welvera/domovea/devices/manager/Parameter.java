/*
 * Holds one key, value and display string for a DeviceClass parameter.
 */
package com.welvera.domovea.devices.manager;

public interface Parameter {

	public String getKey();

	public String getValue();

	public String getDisplay();

}
