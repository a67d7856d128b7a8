package com.zalnoren.mbs.services.knx.hdmadapter.dcs;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.Blinds;

/**
 * This class represents a KNX blinds/window actuators. The KNX blinds / windows actuators are exposed as instance of
 * this class.
 * 
 * 
 * @deprecated Use {@link com.zalnoren.mbs.services.hdm.deviceclasses.Blinds} instead.
 */
@Deprecated
public interface KnxBlinds extends Blinds {

    /**
     * These are the property names matching getLevelUp and getLevelDown.
     */
    static final String PROPERTY_LEVEL_UP = "levelUp";

    static final String PROPERTY_LEVEL_DOWN = "levelDown";

    /**
     * These are the operation names matching stepUp and stepDown.
     */
    static final String OPERATION_STEP_UP = "stepUp";

    static final String OPERATION_STEP_DOWN = "stepDown";

    /**
     * Indicates if the blinds / window is currently moves up.
     * 
     * @return true if the blinds / window is currently moves up.
     */
    public boolean getLevelUp() throws HomeDeviceException;

    /**
     * Indicates if the blinds / window is currently moves down.
     * 
     * @return true if the blinds / window is currently moves down
     */
    public boolean getLevelDown() throws HomeDeviceException;

    /**
     * Steps up the blinds / windows one step up.
     */
    public void stepUp() throws HomeDeviceException;

    /**
     * Steps down the blinds / windows one step down.
     */
    public void stepDown() throws HomeDeviceException;
}
