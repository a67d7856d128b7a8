/*
 * Declares remote calls to add, remove, list and set descriptor Maps, and to run actions on
 * drivers.
 */
package com.zalnoren.mbs.services.peripheral.remote;

import java.util.Map;

public interface PeripheralDescriptorAdminHandler {
	void addDescriptor(Map descriptorProperties);

	Boolean removeDescriptor(String descriptorPID);

	Map[] getDescriptors();

	Map getDescriptor(String descriptorPID);

	void setDescriptors(Map[] descriptors);

	/**
	 * Links a peripheral to a descriptor by their PIDs.
	 */
	void setPeripheralDescriptor(String peripheralPID, String descriptorPID);

	String actionDriver(String action, String driverPID);
}
