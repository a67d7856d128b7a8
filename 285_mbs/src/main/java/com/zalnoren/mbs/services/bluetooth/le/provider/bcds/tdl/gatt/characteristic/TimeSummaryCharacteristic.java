package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.TimeSummary;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents Time Summary Characteristic. Shows summary of the recorded logged time.
 */
@ProviderType
public interface TimeSummaryCharacteristic extends GattCharacteristic {
    /** The UUID of Time Summary Characteristic */
    static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA858";
    /** The assigned name of Time Summary Characteristic */
    static final String ASSIGNED_NAME = "Time Summary Characteristic";

    /**
     * Returns the summary of logging time.
     * @return the {@code TimeSummary} instance representing the current value of this characteristic
     * @throws GattException if the remote device couldn't be contacted or the characteristic could not be read
     */
    TimeSummary getTimeSummary() throws GattException;
}
