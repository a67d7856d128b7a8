/*
 * Declares a GATT characteristic whose value is read and written as a String device name.
 * UserpageServiceImpl keeps it at slot 12.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface DeviceNameCharacteristic extends GattCharacteristic {
    public static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA85D";
    public static final String ASSIGNED_NAME = "Device Name Characteristic";

    public String getDeviceName() throws GattException;
    public void setDeviceName(String value) throws GattException;
}
