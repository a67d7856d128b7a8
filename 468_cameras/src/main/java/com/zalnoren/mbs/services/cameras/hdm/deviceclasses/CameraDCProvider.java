package com.zalnoren.mbs.services.cameras.hdm.deviceclasses;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.List;

/**
 * Lets a plugin supply extra device classes for cameras it recognizes. Only interface methods are
 * declared here, so nothing is said about how many providers may match one camera or which one
 * wins.
 */
public interface CameraDCProvider {

	/**
	 * Provides the device classes supported by the plugin
	 *
	 * @return An array of supported device classes
	 */
	String[] getSupportedClasses();

	/**
	 * Checks if this plugin matches the supplied camera parameters.
	 *
	 * @param camera the parameters of the camera, including the driver id/name
	 * @return true if the plugin matches the camera, false otherwise
	 */
	boolean match(Camera camera);

	/**
	 * Create a new set of instances for the pluggable device classes supported by this plugin.
	 *
	 * @param camera the camera
	 * @param adminSpi the {@code HomeDeviceAdminSpi} for the device managed by this adapter
	 * @param spi the {@code HomeDeviceSpi} for the device managed by this adapter
	 * @return set of instances for the pluggable device classes supported by this plugin
	 */
	List<CameraPluggableDC> createPluggableDCInstances(Camera camera, HomeDeviceAdminSpi adminSpi, HomeDeviceSpi spi);

}
