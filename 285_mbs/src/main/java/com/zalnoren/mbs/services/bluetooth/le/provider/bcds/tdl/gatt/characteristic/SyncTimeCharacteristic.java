package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents Time Sync Characteristic. This Characteristic is used to update the RTC time of the device.
 */
@ProviderType
public interface SyncTimeCharacteristic extends GattCharacteristic {
    /** The UUID of Sync Time Characteristic */
    static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA855";
    /** The assigned name of Sync Time Characteristic */
    static final String ASSIGNED_NAME = "Sync Time Characteristic";


    /**
     * Returns the stored sync time in UNIX form
     * @return the stored sync time in UNIX form in seconds
     * @throws GattException if the remote device couldn't be contacted or the characteristic could not be read
     */
    long getSyncTime() throws GattException;


    /**
     * Sets a new value for the sync time.
     * The sync time should be represent the time in UNIX form in seconds.
     * @param syncTime the desired new sync time
     * @throws com.zalnoren.mbs.services.btle.GattException if the remote device couldn't be contacted
     */
    void setSyncTime(long syncTime) throws GattException;
}
