package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 *
 * @deprecated
 */
@Deprecated
@ProviderType
public interface EZModeCommissioning {
    //operations and properties constants


    /**
     * Normal mode value constant
     */
    public static final byte MODE_NORMAL = 0x01;

    /**
     * Initiator mode value constant
     */
    public static final byte MODE_AS_INITIATOR = 0x02;

    /**
     * Target mode value constant
     */
    public static final byte MODE_AS_TARGET = 0x03;

    /**
     * Infinite duration value constant
     */
    public static final long INFINITE_DURATION = -1;

    /**
     * State of commissioning - commissioned
     */
    public static final int STATE_COMMISSIONED = 1;

    /**
     * State of commissioning - NOT commissioned
     */
    public static final int STATE_NOT_COMMISSIONED = 0;

    /**
     * Property name for the commissioning mode
     */
    public static final String PROPERTY_MODE = "mode";

    /**
     * Property name for the mode duration
     */
    public static final String PROPERTY_MODE_DURATION = "modeDuration";

    /**
     * Property name for the initiator type
     */
    public static final String PROPERTY_INITIATOR_TYPE = "initiatorType";

    /**
     * Property name for the remaining time of the actual mode
     */
    public static final String PROPERTY_REMAINING_TIME = "remainingTime";

    /**
     * Gets the actual commissioning mode
     *
     * @return -
     * {@link #MODE_NORMAL}
     * normal mode,
     * {@link #MODE_AS_INITIATOR} initiator mode
     * or {@link #MODE_AS_TARGET}
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    byte getMode() throws HomeDeviceException;

    /**
     * Sets the commissioning mode
     *
     * @param mode New commissioning mode.
     * Can be value of {@link #MODE_NORMAL}
     * normal mode,
     * {@link #MODE_AS_INITIATOR} initiator mode
     * or {@link #MODE_AS_TARGET}
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void setMode(byte mode) throws HomeDeviceException;

    /**
     * Gets the actual initiator type
     *
     * @return Actual initiator type
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    int getInitiatorType() throws HomeDeviceException;

    /**
     * Sets an initiator type
     *
     * @param initiatorType New initiator type
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void setInitiatorType(int initiatorType) throws HomeDeviceException;

    /**
     * Gets the actual mode duration
     *
     * @return Mode duration or
     * {@link #INFINITE_DURATION}
     * if it is infinite
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    long getModeDuration() throws HomeDeviceException;

    /**
     * Sets mode duration
     *
     * @param modeDuration New mode duration can be {@link #INFINITE_DURATION}
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void setModeDuration(long modeDuration) throws HomeDeviceException;

    /**
     * Gets the remaining time of the actual mode
     *
     * @return remaining time
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    long getRemainingTime() throws HomeDeviceException;
}
