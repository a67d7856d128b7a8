package com.zalnoren.mbs.services.hdm.spi;

import java.util.Map;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;

/**
 * The home device manager's side that a protocol adapter reports to: devices and device class objects added and
 * removed, changed values, and the default meta data of the device classes.
 */
public interface HomeDeviceAdminSpi {

    void homeDeviceAdded(HomeDeviceSpi device);

    /**
     * @param device the added device
     * @param mode how the device was added
     */
    void homeDeviceAdded(HomeDeviceSpi device, int mode);

    void homeDeviceRemoved(HomeDeviceSpi device);

    void deviceClassObjectAdded(HomeDeviceSpi device, DeviceClassObjectSpi dco);

    void deviceClassObjectRemoved(HomeDeviceSpi device, DeviceClassObjectSpi dco);

    void deviceClassObjectPropertyChanged(HomeDeviceSpi device, DeviceClassObjectSpi dco, String property, Object value);

    void deviceClassObjectPropertyChanged(HomeDeviceSpi device, DeviceClassObjectSpi dco, String property, Object value,
            boolean hasToForceEvent);

    void deviceClassObjectPropertyChanged(HomeDeviceSpi device, DeviceClassObjectSpi dco, String property, Object value,
            boolean isPending, boolean hasToForceEvent);

    /**
     * status is one of the HomeDevice.STATUS_* values, as HomeDeviceSpi.getStatus returns; error
     * may be null.
     */
    void homeDeviceStatusChanged(HomeDeviceSpi device, int status, HomeDeviceError error, boolean hasToRefresh);

    void homeDeviceNameChanged(HomeDeviceSpi device, String name);

    void homeDeviceVendorChanged(HomeDeviceSpi device, String vendor);

    void homeDeviceVersionChanged(HomeDeviceSpi device, String version);

    void homeDeviceTypeChanged(HomeDeviceSpi device, String type);

    /**
     * String values by name, as HomeDeviceSpi.getProperties returns them.
     */
    void homeDevicePropertiesChanged(HomeDeviceSpi device, Map<String, String> properties);

    /**
     * Asks the manager to read a value of the device again.
     *
     * @param device the device
     * @param dco the device class object, or null for the device's own values
     * @param property the property, or null for all
     */
    void homeDeviceRefresh(HomeDeviceSpi device, DeviceClassObjectSpi dco, String property);

    /**
     * Tells the manager that the device's values are no longer valid and must be read again.
     */
    void invalidateHomeDevice(HomeDeviceSpi device);

    /**
     * The manager's default meta data for a device class, with the same keys as
     * DeviceClassObjectSpi.getPropertyMetaData returns.
     */
    Map<String, Object> getDefaultPropertyMetaData(String deviceClass, String propertyName);

    /**
     * deviceClassType picks the interface, as DeviceClassObjectSpi.getType names it.
     */
    Map<String, Object> getDefaultPropertyMetaData(String deviceClass, String deviceClassType, String propertyName);

    /**
     * Default operation meta data, with the same keys as DeviceClassObjectSpi.getOperationMetaData
     * returns.
     */
    Map<String, String> getDefaultOperationMetaData(String deviceClass, String operationName);

    Map<String, String> getDefaultOperationMetaData(String deviceClass, String deviceClassType, String operationName);
}
