package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.BatteryLevel;

import org.osgi.annotation.versioning.ProviderType;

/**
 *
 * @deprecated
 */
@Deprecated
@ProviderType
public interface BatteryLevelEx extends BatteryLevel {

    /**
     * A threshold voltage of the low power supply voltage values allowed.
     */
    public static final String PROPERTY_BATTERY_VOLTAGE_MIN_THRESHOLD = "batteryVoltageMinThreshold";

    /**
     * Sets a battery voltage minimum threshold
     *
     * @param newBatteryVoltageMinThreshold New battery voltage minimum treshold
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void setBatteryVoltageMinThreshold(int newBatteryVoltageMinThreshold) throws HomeDeviceException;

    /**
     * Gets the current battery voltage minimum threshold
     *
     * @return The battery voltage minimum threshold
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    int getBatteryVoltageMinThreshold() throws HomeDeviceException;
}
