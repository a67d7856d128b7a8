/*
 * Declares a GATT characteristic that offers only a read, returning a LoggingSummary object.
 * Unlike most of its neighbours it has no setter; UserpageServiceImpl keeps it at slot 6.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.LoggingSummary;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface LoggingSummaryCharacteristic  extends GattCharacteristic {
    public static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA857";
    public static final String ASSIGNED_NAME = "Logging Summary Characteristic";

    public LoggingSummary getLoggingSummary() throws GattException;
}
