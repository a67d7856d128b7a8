/*
 * Declares the remote calls for listing, adding, removing, associating and acting on peripherals,
 * with peripheral data passed as raw, untyped Maps.
 */
package com.zalnoren.mbs.services.peripheral.remote;

import java.util.Map;

public interface PeripheralAdminHandler {
	Map[] getPeripherals(String filter);

	Map getPeripheral(String peripheralID);

	void addPeripheral(final String peripheralPid, final Map peripheralInfoMap, final Object config);

	void removePeripheral(final String removePID);

	String assocPeripheral(final String first, final String second);

	String actionPeripheral(final String peripheralPID, final String action);
}
