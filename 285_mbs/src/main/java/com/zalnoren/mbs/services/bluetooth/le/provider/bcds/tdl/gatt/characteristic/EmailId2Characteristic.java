/*
 * Declares the second email chunk characteristic. UserpageServiceImpl reads and writes it only
 * when chunk 1 holds no '\0'; it takes characters 20 to 39.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface EmailId2Characteristic extends GattCharacteristic {
    public static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA85A";
    public static final String ASSIGNED_NAME = "Email Id 2 Characteristic";

    public String getEmailChunk() throws GattException;
    public void setEmailChunk(String value) throws GattException;
}
