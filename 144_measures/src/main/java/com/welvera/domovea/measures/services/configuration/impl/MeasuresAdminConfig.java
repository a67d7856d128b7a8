/*
 * OSGi metatype definition of the measures admin's configurable limits. Each attribute takes its
 * default from the matching constant, so the constants give the limits when no configuration is
 * set.
 */
package com.welvera.domovea.measures.services.configuration.impl;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "Measures admin configuration",
description = "Configuration for measures admin in Domovea")
public @interface MeasuresAdminConfig {
	/**
	 * Fields of an annotation type are implicitly public static final, so code without a
	 * configuration instance can read them directly.
	 */
	public static final int MAX_NUMBER_OF_MEASURES = 100; 
	public static final int MAX_ITEMS_PER_REQUEST = 500;
	public static final int MAX_NUMBER_OF_TARIFF_PER_SUBSCRIPTION = 10;
	public static final int MAX_NUMBER_OF_SUBSCRIPTION = 10;
	   
	@AttributeDefinition(
			name = "Max items result by request",
            description = "Determines the max items result by request." )
	public int maxItemsPerRequest() default MAX_ITEMS_PER_REQUEST;
	
	@AttributeDefinition(
			name = "Number of max measures",
            description = "Determines the number of max measures." )
	public int maxNumberOfMeasures() default MAX_NUMBER_OF_MEASURES;
	
	@AttributeDefinition(
			name = "Number of tariff per subscription",
            description = "Determines the number of tariff per subscription." )
	public int maxNumberOfTariffPerSubscription() default MAX_NUMBER_OF_TARIFF_PER_SUBSCRIPTION;
	
	@AttributeDefinition(
			name = "Number of subscription",
            description = "Determines the number of subscription." )
	public int maxNumberOfSubscription() default MAX_NUMBER_OF_SUBSCRIPTION;

}
