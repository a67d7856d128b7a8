package com.zalnoren.mbs.services.hdm.util.spi;

import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.List;

/**
 * An interface that provides the mechanism to store and reload a
 * PersistentHomeDevice's and PersistentProtocolAdapter's state.
 * <P> A PersistentHomeDeviceStorage implementation may be set to a
 * PersistentProtocolAdapter in order to make the protocol adapter and its
 * home devices persistent.
 *
 * @see PersistentProtocolAdapter
 * @see PersistentHomeDevice
 */
public interface PersistentHomeDeviceStorage {
    /**
     * This method is called on setting a HomeDeviceAdminSpi to a
     * protocol adapter. It may be used to load stored home devices for the given
     * protocol adapter.
     * @param adapter The protocol adapter.
     * @return A list of ExternalizableHomeDevices belonging to the protocol
     * adapter, or<BR>
     * null if no such devices exist.
     * Note that if there are already devices added to the protocol adapter,
     * they will not be overwritten by the devices of this list. 
     */
    List load(PersistentProtocolAdapter adapter);
    /**
     * This method is called on removing the HomeDeviceAdminSpi of
     * the given adapter. It may be used to unload the loaded home devices of
     * the given adapter.
     * @param adapter The protocol adapter. 
     */
    void unload(PersistentProtocolAdapter adapter);
    /**
     * Stores the given home device.
     * @param adapter The given adapter.
     * @param device The home device to be stored.
     * @param propertiesStoreMask The PersistentProtocolAdapter.MASK_*
     * constants for the properties to be stored for the device.
     * @see PersistentProtocolAdapter
     */
    void storeHomeDevice(PersistentProtocolAdapter adapter, 
            PersistentHomeDevice device, 
            int propertiesStoreMask);
    /**
     * This method is called on deleting a home device.
     * @param adapter The adapter of the device
     * @param device The device being deleted.
     * @see PersistentProtocolAdapter
     * @see HomeDeviceSpi
     */
    void deleteHomeDevice(PersistentProtocolAdapter adapter, 
            HomeDeviceSpi device);
    /**
     * Stores the given property key and value.
     * @param adapter The adapter context.
     * @param key The property key.
     * @param value The property value.
     * @see PersistentProtocolAdapter
     */
    void storeProperty(PersistentProtocolAdapter adapter, 
            String[] key, String value);
    /**
     * Loads the given property key value.
     * @param adapter The adapter context.
     * @param key The property key.
     *  
     * @return The property value stored for the key.
     * @see PersistentProtocolAdapter
     */
    String loadProperty(PersistentProtocolAdapter adapter, 
            String[] key);
}
