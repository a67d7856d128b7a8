package com.zalnoren.mbs.impl.services.zigbee.hdm.deviceclasses.provider;

import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassMatch;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassProvider;

/**
 * Device Class Match Result.
 *
 */
public class DeviceClassMatchResult {

    private final DeviceClassMatch match;

    private final DeviceClassProvider provider;

    /**
     * Instantiate the result
     *
     * @param match Device Class Match
     * @param provider provider
     */
    public DeviceClassMatchResult (
                    DeviceClassMatch match,
                    DeviceClassProvider provider) {
        // The result pairs a match with the provider that produced it; neither argument is checked
        // for null, so a null provider makes toString fail.
        this.match = match;
        this.provider = provider;
    }

    /**
     * Returns the device class provider.
     * @return Device Class Provider
     */
    public DeviceClassProvider getDeviceClassProvider () {
        return provider;
    }

    /**
     * Returns the device class match.
     * @return Device Class Match
     */
    public DeviceClassMatch getDeviceClassMatch () {
        return match;
    }

    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder();
        // The provider's class name leads the line so log output shows which provider reported
        // each match.
        sb.append('[').append(provider.getClass().getName()).append("] ")
        .append(match);
        return sb.toString();
    }
}
