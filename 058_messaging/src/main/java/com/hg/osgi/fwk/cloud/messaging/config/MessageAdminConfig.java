/*
 * Declares the configurable properties of the message admin service, namely a send mode name and a
 * batch period in milliseconds.
 */
package com.hg.osgi.fwk.cloud.messaging.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name="MessageAdminConfig",
description = "Configuration object used to parameter the message admin service")
public @interface MessageAdminConfig {

	/**
	 * MessageAdminImpl passes this to SendMode.valueOf, so only an exact constant name is
	 * accepted; any other value falls back to DIRECT.
	 */
	@AttributeDefinition(name = "cloud.messaging.sendmode", 
	description = "The mode used to send messages (Direct or Batch)")
	String mode() default "DIRECT";

	@AttributeDefinition(name = "cloud.messaging.batchperiod", 
	description = "The period (in milliseconds) used to send a message list")
	int batchPeriod() default 10000;
}
