/*
 * Holds the UID and name that DeviceManager's annotations use.
 */
package com.welvera.domovea.devices.manager.constants;

public class DeviceManagerConstants {

	public final static String DEVICE_MANAGER_UID = "fim:device:manager";

	public final static String DEVICE_MANAGER_NAME = "Device Manager";

	/**
	 * Private, so this constants holder cannot be instantiated.
	 */
	private DeviceManagerConstants() {

	}

}
