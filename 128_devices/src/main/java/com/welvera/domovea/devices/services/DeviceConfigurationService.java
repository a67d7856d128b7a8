package com.welvera.domovea.devices.services;

/**
 * The Interface of the service that interact with the Domovea Device configuration.
 *
 *
 */
public interface DeviceConfigurationService {

    /**
     * @return The health read indication status interval.
     */
    long getReadIndicationStatusInterval();

    /**
     * Update the read indication status interval.
     *
     * @param newIndicationStatus
     *            The new read indication status interval.
     */
    void setReadIndicationStatusInterval(long newIndicationStatus);

    /**
     * @return The maximum number of devices that can be added.
     */
    int getMaxDeviceCount();

    /**
     * Set the maximum number of devices that can be added.
     *
     * @param maxDeviceCount
     *            The new maximum number of devices that can be added.
     */
    void setMaxDeviceCount(int maxDeviceCount);

    /**
     * @return The maximum number of cameras that can be added.
     */
    int getMaxCameraCount();

    /**
     * Set the maximum number of cameras that can be added.
     *
     * @param maxCameraCount
     *            The new maximum number of cameras that can be added.
     */
    void setMaxCameraCount(int maxCameraCount);
}
