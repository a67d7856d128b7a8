/*
 * Declares the third email chunk characteristic, holding characters 40 to 59. UserpageServiceImpl
 * reaches it only when the first two chunks hold no '\0'.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface EmailId3Characteristic extends GattCharacteristic {
    public static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA85B";
    public static final String ASSIGNED_NAME = "Email Id 3 Characteristic";

    public String getEmailChunk() throws GattException;
    public void setEmailChunk(String value) throws GattException;
}
