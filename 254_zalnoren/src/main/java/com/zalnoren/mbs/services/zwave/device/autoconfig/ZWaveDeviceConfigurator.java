package com.zalnoren.mbs.services.zwave.device.autoconfig;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This service performs auto configuration of the target Z-Wave devices.
 * <p>
 * Auto configuration is a sequence of steps, that the configurator performs for changing the states of the device.
 * The possible configuration states of a device are listed here.
 * <p>
 * There are some default command class configurations showed in the extended classes. 
 * The configurations from this package are not all possible configurations. 
 * <p>
 * More complex configurations should be performed by custom extension class to this.
 * 
 * @see CustomConfiguration
 * @see ZWaveDeviceConfigurationProvider
 * @see ZWaveCommandClassConfig
 * @see ConfigurationCCWakeUp
 * @see ConfigurationCCConfig
 * @see ConfigurationCCAssociation
 * 
 */
@ProviderType
public interface ZWaveDeviceConfigurator {

	/**
	 * The configuration of the device has not been tried.
	 *  
	 * @see #getDeviceConfigurationState(int)
	 */
	int STATE_NOT_CONFIGURED_NOT_TRIED 								= 0;
	
	/**
	 * There is no available configuration for the device.
	 * 
	 * @see #getDeviceConfigurationState(int)
	 */
	int STATE_NOT_CONFIGURED_NO_AVAILABLE_CONFIGURATION 			= 1;
	
	/**
	 * The available configuration for the device is incorrect.
	 * 
	 * @see #getDeviceConfigurationState(int)
	 */
	int STATE_NOT_CONFIGURED_INCORRECT_AVAILABLE_CONFIGURATION		= 2;
	
	/**
	 * The configuration for the device failed.
	 * 
	 * @see #getDeviceConfigurationState(int)
	 * @see #resetDeviceConfigurationState(int[])
	 * @see #resetDeviceConfigurationState(int)
	 * @see #resetAllDeviceConfigurationStates()
	 */
	int STATE_NOT_CONFIGURED_CONFIG_FAILED							= 3;
	
	/**
	 * The devices' configuration is reset.
	 * 
	 * @see #getDeviceConfigurationState(int)
	 */
	int STATE_CONFIGURATION_RESET									= 4;
	
	/**
	 * The Z-Wave device is automatically configured 
	 * 
	 * @see #getDeviceConfigurationState(int)
	 */
	int STATE_CONFIGURED											= 255;	
	
	/**
	 * Topic delimiter: use to form common topic base, all topics begin with this string.
	 */
	final String Z_WAVE_DEVICE_CONFIGURATION_EVENT_TOPIC_BEGIN = "mbs/zwave/device/configuration/"; //$NON-NLS-1$

	/**
	 * Topic: the device is being configured. 
	 */
	final String Z_WAVE_DEVICE_CONFIGURATION_EVENT_TOPIC_CONFIGURING = "mbs/zwave/device/configuration/configuring"; //$NON-NLS-1$
	

	
	/**
	 * Topic delimiter: use to form common topic the events from the end of configuration state. 
	 */
	final String Z_WAVE_DEVICE_CONFIGURATION_EVENT_TOPIC_BEGIN_RESULT = "mbs/zwave/device/configuration/result/"; //$NON-NLS-1$
	
	/**
	 * Topic: the device is configured successfully.
	 * 
	 * @see #STATE_CONFIGURED
	 */
	final String Z_WAVE_DEVICE_CONFIGURATION_EVENT_TOPIC_RESULT_SUCCESS = Z_WAVE_DEVICE_CONFIGURATION_EVENT_TOPIC_BEGIN_RESULT + "success"; //$NON-NLS-1$
	
	/**
	 * Topic: the configuration of the device failed.
	 * 
	 * @see #STATE_NOT_CONFIGURED_CONFIG_FAILED
	 */
	final String Z_WAVE_DEVICE_CONFIGURATION_EVENT_TOPIC_RESULT_FAIL = Z_WAVE_DEVICE_CONFIGURATION_EVENT_TOPIC_BEGIN_RESULT + "fail"; //$NON-NLS-1$
	
	/**
	 * Topic: there are no available configurations for this device.
	 * 
	 * @see #STATE_NOT_CONFIGURED_NO_AVAILABLE_CONFIGURATION
	 */
	final String Z_WAVE_DEVICE_CONFIGURATION_EVENT_TOPIC_RESULT_NONE = Z_WAVE_DEVICE_CONFIGURATION_EVENT_TOPIC_BEGIN_RESULT + "none"; //$NON-NLS-1$
	
	/**
	 * Topic: device configuration is reset.
	 * 
	 * @see #STATE_CONFIGURATION_RESET
	 */
	final String Z_WAVE_DEVICE_CONFIGURATION_EVENT_TOPIC_RESET = com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurator.Z_WAVE_DEVICE_CONFIGURATION_EVENT_TOPIC_BEGIN
	+ "reset"; //$NON-NLS-1$
	
	
	/**
	 * The configuration Z-Wave home id to which the device controller is bound.
	 */
	final String Z_WAVE_DEVICE_CONFIGURATION_NETWORK_HOMEID = "mbs.zwave.device.configuration.network.homeid"; //$NON-NLS-1$
	
	/**
	 * The target device node id.
	 */
	final String Z_WAVE_DEVICE_CONFIGURATION_NODEID = "mbs.zwave.device.configuration.nodeid"; //$NON-NLS-1$
	
	/**
	 * The Z-Wave configuration state of the device.
	 * 
	 * @see #STATE_NOT_CONFIGURED_NOT_TRIED
	 * @see #STATE_NOT_CONFIGURED_CONFIG_FAILED
	 * @see #STATE_NOT_CONFIGURED_NO_AVAILABLE_CONFIGURATION
	 * @see #STATE_CONFIGURED
	 */
	final String Z_WAVE_DEVICE_CONFIGURATION_STATE = "mbs.zwave.device.configuration.state"; //$NON-NLS-1$
		
	/**
	 * Returns the last device configuration state performed by the device configurator.
	 * 
	 * @see #STATE_NOT_CONFIGURED_NOT_TRIED
	 * @see #STATE_NOT_CONFIGURED_CONFIG_FAILED
	 * @see #STATE_NOT_CONFIGURED_INCORRECT_AVAILABLE_CONFIGURATION
	 * @see #STATE_NOT_CONFIGURED_NO_AVAILABLE_CONFIGURATION
	 * @see #STATE_CONFIGURATION_RESET
	 * @see #STATE_CONFIGURED
	 * 
	 * @param nodeId the device node id to get the configuration state from
	 * 
	 * @return state of the configuration
	 */
	int getDeviceConfigurationState(int nodeId);
	
	/**
	 * Returns the association state of the device.
	 * 
	 * @param nodeId the target Z-Wave device node id
	 * 
	 * @return the association state of the device, may be <code>null</code>
	 * 
	 * @see #getDeviceConfigurationState(int)
	 */
	Boolean getDeviceAssociationState(int nodeId);
	
	
	/**
	 * Configure a Z-Wave device using the associated configuration.
	 * <p>
	 * The result state can be judged from the {@link #getDeviceConfigurationState(int)}.
	 * 
	 * @param targetNodeId the target Z-Wave device node id.
	 * 
	 * @return the state of configuration
	 */
	int configureDevice(int targetNodeId);
		
	/**
	 * Resets the configuration state of the target device.
	 * 
	 * @param targetNodeId the target Z-Wave device node id
	 */
	void resetDeviceConfigurationState(int targetNodeId);

	/**
	 * Resets the device configuration for the passed devices.
	 * 
	 * @param targetNodeIds the target Z-Wave device node ids
	 * 
	 * @see #resetDeviceConfigurationState(int)
	 */
	void resetDeviceConfigurationState(int[] targetNodeIds);

	/**
	 * Resets all devices configuration states.
	 * 
	 * @see #resetDeviceConfigurationState(int[])
	 */
	void resetAllDeviceConfigurationStates();
}
