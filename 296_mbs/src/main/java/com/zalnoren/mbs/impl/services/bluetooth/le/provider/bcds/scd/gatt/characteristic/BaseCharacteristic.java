package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * This class is used as base for all BCDS services characteristics and contains all common methods for creation of different characteristics.
 */
public abstract class BaseCharacteristic implements GattCharacteristic {

    /** The characteristic. */
    protected final GattCharacteristic characteristic;

    /** The provider. */
    protected final GattProviderServiceImpl provider;

    /** The assigned name. */
    protected final String assignedName;

    /** The service. */
    protected final GattService service;

    /**
     * Instantiates a new base characteristic.
     *
     * @param characteristic the characteristic
     * @param service the service
     * @param provider the provider
     * @param assignedName the assigned name
     */
    public BaseCharacteristic(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider, String assignedName) {
        // No argument is checked; a null characteristic makes most delegating methods throw
        // NullPointerException.
        this.characteristic = characteristic;
        this.service = service;
        this.provider = provider;
        this.assignedName = assignedName;
    }

    /**
     * Gets the characteristic value.
     *
     * @param checkPermission indicates whether operation permission is checked
     * @return the characteristic value
     * @throws GattException the gatt exception
     */
    protected byte[] getValue(boolean checkPermission) throws GattException {
        // 2 is the read property bit
        if (checkPermission && (getProperties() & 2) == 0x00) {
            // Only checked when checkPermission is true; callers passing false read even if the
            // READ bit is clear.
            throw new UnsupportedOperationException(getAssignedName() + " characteristic does not support READ operation!");
        }
        return getValue();
    }

    /**
     * Write characteristic value.
     *
     * @param data the new characteristic value
     * @param checkPermission indicates whether operation permission is checked
     * @throws GattException the gatt exception
     */
    protected void writeValue(byte[] data, boolean checkPermission) throws GattException {
        // 8 is the write property bit
        if (checkPermission && (getProperties() & 8) == 0x00) {
            // Same rule as getValue: the WRITE bit is enforced only when checkPermission is true.
            throw new UnsupportedOperationException(getAssignedName() + " characteristic does not support WRITE operation!");
        }
        writeValue(data);
    }

    /**
     * Gets the GATT service.
     *
     * @return the GATT service
     */
    @Override
    public GattService getService() {
        return service;
    }

    /**
     * Gets the Bluetooth smart device.
     *
     * @return the Bluetooth smart device
     */
    @Override
    public BluetoothLEDevice getDevice() {
        // A null wrapped characteristic yields a null device, even though the service field itself
        // may be set.
        GattService s = characteristic != null ? getService() : null;
        return s != null ? s.getDevice() : null;
    }

    /**
     * Gets all descriptors associated with this characteristic.
     *
     * @return the descriptors
     */
    @Override
    public GattDescriptor[] getDescriptors() {
        // The array from the wrapped characteristic is overwritten in place with provider-supplied
        // descriptors.
        GattDescriptor[] descr = characteristic.getDescriptors();
        for (int i = 0; descr != null && i < descr.length; i++) {
            // Each entry falls back to the original descriptor when no provider wraps it.
            descr[i] = provider.getProvidedDescriptor(descr[i]);
        }
        return descr;
    }

    /**
     * Gets the descriptor with the specified UUID.
     *
     * @param uuid the uuid of the descriptor to find
     * @return the descriptor
     */
    @Override
    public GattDescriptor getDescriptor(String uuid) {
        GattDescriptor descr = characteristic.getDescriptor(uuid);
        // A missing descriptor stays null rather than being passed to the providers.
        return descr != null ? provider.getProvidedDescriptor(descr) : null;
    }

    /**
     * Returns the properties of this characteristic.
     *
     * @return the properties
     */
    @Override
    public int getProperties() {
        return characteristic.getProperties();
    }

    /**
     * Gets the UUID of the characteristic.
     *
     * @return the uuid
     */
    @Override
    public String getUuid() {
        return characteristic.getUuid();
    }

    /**
     * Gets the assigned name of the characteristic.
     *
     * @return the assigned name
     */
    public String getAssignedName() {
        return assignedName;
    }

    /**
     * Gets the value of the characteristic.
     *
     * @return the value of the characteristic.
     * @throws GattException the gatt exception
     */
    @Override
    public byte[] getValue() throws GattException {
        return characteristic.getValue();
    }

    /**
     * Sets the value of the characteristic.
     *
     * @param data the value of the characteristic
     * @throws GattException the gatt exception
     */
    @Override
    public void writeValue(byte[] data) throws GattException {
        characteristic.writeValue(data);
    }

    /**
     * Enables the notification for the characteristic.
     *
     * @param value indicates whether the notification is enabled or not
     * @throws GattException the gatt exception
     */
    @Override
    public void setNotificationEnabled(boolean value) throws GattException {
        characteristic.setNotificationEnabled(value);
    }

    /**
     * Checks whether the notification is enabled of this characteristic.
     *
     * @return whether the notification is enabled
     */
    @Override
    public boolean isNotificationEnabled() {
        return characteristic.isNotificationEnabled();
    }
}
