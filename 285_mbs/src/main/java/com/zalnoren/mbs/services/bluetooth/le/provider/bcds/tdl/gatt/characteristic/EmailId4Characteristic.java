/*
 * Declares the fourth and last email chunk characteristic, holding characters 60 to 79. For an
 * 80-character address it is written without a terminating '\0'.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface EmailId4Characteristic extends GattCharacteristic {
    public static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA85C";
    public static final String ASSIGNED_NAME = "Email Id 4 Characteristic";

    public String getEmailChunk() throws GattException;
    public void setEmailChunk(String value) throws GattException;
}
