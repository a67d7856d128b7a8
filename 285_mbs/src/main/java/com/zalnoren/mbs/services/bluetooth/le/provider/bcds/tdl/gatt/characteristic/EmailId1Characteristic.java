/*
 * Declares the first of four email chunk characteristics. UserpageServiceImpl reads it first and
 * writes characters 0 to 19 here, or the whole short address plus '\0'.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface EmailId1Characteristic extends GattCharacteristic {
    public static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA859";
    public static final String ASSIGNED_NAME = "Email Id 1 Characteristic";

    public String getEmailChunk() throws GattException;
    public void setEmailChunk(String value) throws GattException;
}
