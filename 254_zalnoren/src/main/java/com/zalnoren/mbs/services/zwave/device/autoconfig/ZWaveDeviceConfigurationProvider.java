package com.zalnoren.mbs.services.zwave.device.autoconfig;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface can provide device specific configuration, which will be used by the {@link ZWaveDeviceConfigurator} service.
 * <p>
 * The configurator will call the ZWaveDeviceConfigurationProvider to get a set of configuration steps for the device and proceed by configuring it for the target Z-Wave device. 
 *  
 * @see ConfigurationCCAssociation
 * @see ConfigurationCCWakeUp
 * @see ConfigurationCCConfig
 * @see CustomConfiguration
 * 
 * @see ZWaveDeviceConfigurator
 * @see ZWaveCommandClassConfig
 * 
 */
@ConsumerType
public interface ZWaveDeviceConfigurationProvider {

	/**
     * Returns auto configuration for the device if there is such otherwise - null
     * 
     *  @param dev the device that is going to be configured
     *    
     * @return the device's specific configuration, or <code>null</code> for unsupported device configuration
     */
    public ZWaveCommandClassConfig[] getConfigForDevice(ZWaveDevice dev);

}
