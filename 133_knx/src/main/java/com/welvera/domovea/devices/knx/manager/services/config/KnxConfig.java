/*
 * Declares the OSGi metatype configuration used by the KNX configuration service; its single
 * attribute, a minimum pause between KNX commands, defaults to 0 and is range-checked by that
 * service.
 */
package com.welvera.domovea.devices.knx.manager.services.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name="Domovea KNX Configuration", description="Configuration for KNX in Domovea")
public @interface KnxConfig {

	@AttributeDefinition(
			name="Delay to wait before sending another KNX command",
			description="Determines the minimum amount of time to wait between two KNX command, regardless of the device and the datapoint.")
	long delayAfterSend() default 0L;
}
