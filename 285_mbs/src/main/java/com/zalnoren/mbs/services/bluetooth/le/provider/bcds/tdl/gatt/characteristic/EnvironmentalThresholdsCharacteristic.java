/*
 * Declares a GATT characteristic whose value is read and written as an EnvironmentalThresholds
 * object. UserpageServiceImpl looks it up by this UUID and keeps it at slot 3; both accessors can
 * throw GattException.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.EnvironmentalThresholds;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface EnvironmentalThresholdsCharacteristic extends GattCharacteristic {
    public static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA853";
    public static final String ASSIGNED_NAME = "Environmental Thresholds Characteristic";

    public EnvironmentalThresholds getEnvironmentalThresholds() throws GattException;
    public void setEnvironmentalThresholds(EnvironmentalThresholds value) throws GattException;
}
