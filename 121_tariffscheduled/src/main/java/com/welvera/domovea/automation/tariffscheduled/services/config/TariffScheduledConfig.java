/*
 * OSGi metatype configuration for these automations: the upper limit on trigger descriptors per
 * item and the prefix for item names. The constants supply the defaults and can also be read
 * directly by code.
 */
package com.welvera.domovea.automation.tariffscheduled.services.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "Tariff Scheduled Configuration", description = "Configuration for tariffScheduled in Domovea")
public @interface TariffScheduledConfig {
	public final static String TARIFF_SCHEDULED_NAME_PREFIX = "TARIFF_SCHEDULED_";
	/**
	 * Default limit of 25 trigger descriptors per item.
	 */
	public static final int MAXIMUM_NUMBER_TRIGGER_DESCRIPTORS = 25;
	
	@AttributeDefinition(name="Maximum number of trigger descriptors in a TariffScheduled", description="Determines the maximum number of trigger descriptors in a TariffScheduled.")
	int maximumNumberTriggerDescriptors() default MAXIMUM_NUMBER_TRIGGER_DESCRIPTORS;
	
	/**
	 * Defaults to the "TARIFF_SCHEDULED_" prefix declared above.
	 */
	@AttributeDefinition(name="TariffScheduled prefix for its name", description="Determines the prefix for the name of the TariffScheduled.")
	String tariffScheduledNamePrefix() default TARIFF_SCHEDULED_NAME_PREFIX;	
}
