package com.zalnoren.mbs.services.hdm.spi;

import java.util.Map;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;

/**
 * A home device as a protocol adapter offers it to the home device manager: its identity, status, place in the
 * device tree, properties and device class objects.
 */
public interface HomeDeviceSpi {

    /**
     * @return the device's unique id within its adapter
     */
    String getUID();

    /**
     * Changes of name, vendor, version and type are reported through the matching
     * homeDevice*Changed methods of HomeDeviceAdminSpi.
     */
    String getName();

    String getVendor();

    String getVersion();

    String getType();

    /**
     * @return one of the HomeDevice.STATUS_* values
     */
    int getStatus();

    /**
     * @return the device's error, or null
     */
    HomeDeviceError getError();

    /**
     * @return the parent device's UID, or null for a root device
     */
    String getParentUID();

    /**
     * @return the child devices' UIDs, or null
     */
    String[] getChildUIDs();

    /**
     * @return the device's properties, by name
     */
    Map<String, String> getProperties();

    /**
     * Changes the device's properties.
     *
     * @param properties the properties to change, by name
     */
    void updateProperties(Map<String, String> properties);

    /**
     * @return the device's device class objects
     */
    DeviceClassObjectSpi[] getDeviceClassObjects();

    /**
     * @param pollingProperty which device value is meant (1 status, 2 name, 3 vendor, 4 version ...)
     * @return how often the value must be read again, in milliseconds; 0 or less: never
     */
    long getDefaultPollingInterval(byte pollingProperty);
}
