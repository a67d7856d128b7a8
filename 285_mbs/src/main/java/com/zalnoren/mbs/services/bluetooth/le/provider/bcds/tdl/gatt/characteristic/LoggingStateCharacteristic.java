/*
 * Declares a GATT characteristic whose value is read and written as a boolean logging flag.
 * UserpageServiceImpl keeps it at slot 0 of its characteristic array.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface LoggingStateCharacteristic extends GattCharacteristic {
    public static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA850";
    public static final String ASSIGNED_NAME = "Logging State Characteristic";

    public boolean getLoggingState() throws GattException;
    public void setLoggingState(boolean value) throws GattException;
}
