/*
 * Single hob plate with its own level, duration, index and start time, and a stop operation.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

@Deprecated
public interface HobPlate {

    /**
     * Uses the same "stop" operation name as StartStopActuator, though HobPlate does not extend
     * that interface.
     */
    static final String   OPERATION_STOP    = "stop";

    static final String   PROPERTY_LEVEL    = "level";

    static final String   PROPERTY_DURATION = "duration";

    static final String   PROPERTY_PLATE_INDEX = "plateIndex";

    /**
     * Shares the "duration" and "startTime" property names with ProgrammableAppliance.
     */
    static final String   PROPERTY_START_TIME = "startTime";

    int getLevel() throws HomeDeviceException;

    int getDuration() throws HomeDeviceException;

    int getPlateIndex() throws HomeDeviceException;

    int getStartTime() throws HomeDeviceException;

    void stop() throws HomeDeviceException;
}
