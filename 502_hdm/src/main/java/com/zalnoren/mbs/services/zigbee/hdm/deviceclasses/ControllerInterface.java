package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 *
 * @deprecated
 */
@Deprecated
@ProviderType
public interface ControllerInterface {

    /**
     * Property and operation names as exposed through the Home Device model. The string values
     * must stay stable for callers that invoke by name.
     */
    public static final String PROPERTY_CHANNEL = "channel";

    public static final String OPERATION_SWITCH_CHANNEL = "switchChannel";

    public static final String OPERATION_SOFT_RESET = "softReset";

    /**
     * Differs from OPERATION_HARD_RESET in that the module is restarted after the reset.
     */
    public static final String OPERATION_HARD_RESET_RESTART = "hardResetAndRestart";

    public static final String OPERATION_HARD_RESET = "hardReset";

    /**
     * Gets the communication channel used on the Controller
     * Interface
     *
     * @return Current communication channel
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    int getChannel() throws HomeDeviceException;

    /**
     * Sets the communication channel used on the Controller
     * Interface
     *
     * @param channel New channel to be used
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void setChannel(int channel) throws HomeDeviceException;

    /**
     * Switches the communication channel used on the Controller Interface.
     *
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void switchChannel() throws HomeDeviceException;

    /**
     * Resets the Controller Interface module.
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void softReset() throws HomeDeviceException;

    /**
     * Hard resets and restarts the Controller Interface module.
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void hardResetAndRestart() throws HomeDeviceException;

    /**
     * Hard resets the Controller Interface module.
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void hardReset() throws HomeDeviceException;
}
