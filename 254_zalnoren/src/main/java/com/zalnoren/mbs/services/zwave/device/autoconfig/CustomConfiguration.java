package com.zalnoren.mbs.services.zwave.device.autoconfig;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;

import java.io.IOException;

/**
 * This is a base class for configurations that the user want to apply 'manually': there is a full access to the target device and its controller. 
 * <p>
 * This abstraction allow manual configuration for specific purpose of a given ZWave device.
 * <p>
 * Most of the devices can be configured through the classes:
 * <p>
 * - <code> ConfigurationCCWakeUp </code>
 * <p>
 * - <code> ConfigurationCCAssociation </code>
 * <p>
 * - <code> ConfigurationCCConfig </code>
 *
 * @see ZWaveDeviceConfigurationProvider
 * @see ZWaveDeviceConfigurator
 * @see ZWaveCommandClassConfig
 * @see ConfigurationCCWakeUp
 * @see ConfigurationCCAssociation
 * @see ConfigurationCCConfig
 *
 */
public abstract class CustomConfiguration extends ZWaveCommandClassConfig {

    /**
     * The target class ID, service constant used by CustomConfiguration
     */
    public static final int CUSTOM_CONFIGURATION_CLASSID = -1; 

    /**
     * Constructs the abstract CustomConfiguration object, returned for configuration from the devices' configuration providers
     * 
     * @see com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurationProvider#getConfigForDevice(ZWaveDevice)
     */
    public CustomConfiguration() {
        // Minus one lies outside the valid unsigned command class range, so a custom step cannot
        // be confused with a real class ID such as 112, 132 or 133.
        super(CUSTOM_CONFIGURATION_CLASSID);
    }

    /**
     * Applies the (manual) configuration to the targeted device, using the targeted controller for transmitting the configuration settings/information.
     * 
     * @param controller the controller that controls sending frames and their results
     * @param device the device that is configured
     * 
     * @throws IOException if controller can't send appropriate commands to the device
     */
    public abstract void applyConfig(ZWaveController controller, ZWaveDevice device) throws IOException;
    
}
