package com.zalnoren.mbs.impl.services.peripheral.os.win;

/**
 * Allows to be notified about each device that is hotplugged on a given port. 
 */
public interface DeviceListener {
	/**
	 * Called if a hotplug event occurs.
	 * 
	 * @param nativeDeviceHandle the native handle of the device
	 * @param eventType the device event type
	 * @return <code>true</code> if a device is actually hotplugged on this port
	 */
    public boolean deviceHotplug(long nativeDeviceHandle, int eventType);
}
