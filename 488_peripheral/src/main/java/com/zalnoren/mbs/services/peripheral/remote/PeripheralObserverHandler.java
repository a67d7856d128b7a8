/*
 * Declares remote calls that list observers as Maps and act on one.
 */
package com.zalnoren.mbs.services.peripheral.remote;

import java.util.Map;

public interface PeripheralObserverHandler {
	Map[] getObservers();

	String actionObserver(String action, String PID);
}
