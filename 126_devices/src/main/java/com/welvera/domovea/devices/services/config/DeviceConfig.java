/*
 * OSGi metatype definition of the device settings: the default interval between two reads of a KNX
 * datapoint, and the largest number of devices and of cameras the server may create.
 */
package com.welvera.domovea.devices.services.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name="Domovea Device Configuration", description = "Configuration for Devices in Domovea")
public @interface DeviceConfig {

	@AttributeDefinition(name = "Default read indication status interval", description = "Determines the default interval between two read on a KNX datapoint.")
	long readIndicationStatusInterval() default 0;

	/**
	 * The defaults of 500 devices and 50 cameras apply until a configuration supplies other
	 * values.
	 */
	@AttributeDefinition(name = "Max device count the server can create", description =  "Default maximum admissible count of devices to be create and handled by the server")
	int maxDeviceCount() default 500;

	@AttributeDefinition(name = "Max camera count the server can create", description =  "Default maximum admissible count of cameras to be create and handled by the server")
	int maxCameraCount() default 50;

}
