/*
 * Declares a GATT characteristic whose value is read and written as an AlgoThresholds object, and
 * names its UUID and display name.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.AlgoThresholds;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface AlgoThresholdsCharacteristic extends GattCharacteristic {
    /**
     * UserpageServiceImpl looks this characteristic up by this UUID and keeps it at slot 4.
     */
    public static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA854";
    public static final String ASSIGNED_NAME = "Algo Thresholds Characteristic";

    public AlgoThresholds getAlgoThresholds() throws GattException;
    public void setAlgoThresholds(AlgoThresholds value) throws GattException;
}
