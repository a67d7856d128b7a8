/*
 * Declares a GATT characteristic that only accepts a PIN written as a String. UserpageServiceImpl
 * keeps it at slot 13 of its characteristic array.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface PinCodeCharacteristic extends GattCharacteristic {
    public static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA85E";
    public static final String ASSIGNED_NAME = "Pin Code Characteristic";

    public static final byte[] DEFAULT_PIN = new byte[] { 0, 0, 0, 0 };

    public void setPinCode(String value) throws GattException;
}
