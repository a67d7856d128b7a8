package com.zalnoren.mbs.services.zwave.device.autoconfig;

/**
 * This class represents an abstract command class configuration which can be used for configuring specific features by the command classes, 
 * supported by the target device. 
 * An overview of configuration states is described in {@link ZWaveDeviceConfigurator}.
 * <p>
 * There are some default command class configurations showed in the extended classes. The configurations from this package are not all possible configurations.
 * More complex configurations should be performed by custom extension class to this.
 * 
 * @see ConfigurationCCWakeUp
 * @see ConfigurationCCAssociation
 * @see ConfigurationCCConfig
 * @see CustomConfiguration
 * @see ZWaveDeviceConfigurationProvider		
 * @see ZWaveDeviceConfigurator
 * 
 */
public abstract class ZWaveCommandClassConfig {

    /**
     * The class the configuration is for. Used by ZWaveDeviceConfigurator to know which is the class which should be configured for the target Z-Wave device. 
     * 
     * @see #ZWaveCommandClassConfig(int)
     * @see ZWaveDeviceConfigurator
     * @see ZWaveDeviceConfigurationProvider
     */
    public final int targetClassId;

    /**
     * Configures for which command class the object is created.
     * The target class ID used by ZWaveDeviceConfigurator for knowing which class for configuring.
     * 
     * @see ZWaveDeviceConfigurator 
     * @see ZWaveDeviceConfigurationProvider
     * 
     * @param classId the class which should be configured for the target Z-Wave device
     */
    public ZWaveCommandClassConfig(int classId) {
        // Subclasses pass their command class number here, for example 112 Configuration, 132 Wake
        // Up, 133 Association, or minus one for custom steps. The value is final and is not
        // checked.
        targetClassId = classId;
    }

}
