package com.zalnoren.mbs.services.hdm.spi;

import java.util.Map;

import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;

/**
 * A protocol adapter, registered as a service: it adds, removes and searches home devices of its protocol and
 * tells the home device manager about them through the {@link HomeDeviceAdminSpi} it is given.
 */
public interface HomeProtocolAdapter {

    /**
     * @return information about the adapter
     */
    ProtocolAdapterInfo getInfo();

    /**
     * Gives the adapter the manager's side, or null when the manager leaves.
     *
     * @param hdaSpi the manager's side
     */
    void setHomeDeviceAdminSpi(HomeDeviceAdminSpi hdaSpi);

    /**
     * @param properties the new device's properties
     * @return the added device, or null
     */
    HomeDeviceSpi addHomeDevice(Map<String, ?> properties);

    /**
     * An adapter may throw NotRemovedException here; the device then stays, with the status
     * removing. HomeProtocolAdapterExt adds a form with arguments.
     */
    void removeHomeDevice(HomeDeviceSpi device);

    /**
     * Starts a search for devices; the adapter reports the ones it finds.
     *
     * @param searchProperties what to search for
     */
    void searchHomeDevices(Map<String, String> searchProperties);
}
