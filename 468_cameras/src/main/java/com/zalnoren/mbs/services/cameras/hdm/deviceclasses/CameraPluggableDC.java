package com.zalnoren.mbs.services.cameras.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;

/**
 * Instances are device class objects that hold per-device resources, released through dispose.
 */
public interface CameraPluggableDC extends DeviceClassObjectSpi {

	/**
	 * Clean any device - specific resources
	 */
	void dispose();

}
