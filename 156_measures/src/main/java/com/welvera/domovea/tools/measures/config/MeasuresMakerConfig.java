/*
 * Metatype definition of the measures maker settings: the sampling interval and the bounds for
 * random energy and temperature values, whose defaults come from the constants declared here.
 */
package com.welvera.domovea.tools.measures.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(
    name = "Measures maker configuration",
    description = "Configuration for measures maker in Domovea"
)
public @interface MeasuresMakerConfig {
	
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, one hour.
	 */
	public static final long DELTA_T = 60 * 60 * 1000;
	
	public static final int MAX_GENERATE_ENERGY = 100;
	public static final int MIN_GENERATE_ENERGY = 0;
	
	public static final double MAX_GENERATE_TEMPERATURE = 30.0;
	public static final double MIN_GENERATE_TEMPERATURE = -5.0;
	
	/**
	 * Luminosity, wind, humidity and CO2 bounds have no attribute below, so they cannot be changed
	 * through this configuration.
	 */
	public static final long MAX_GENERATE_LUMINOSITY = 100000;
	public static final long MIN_GENERATE_LUMINOSITY = 0;
	
	public static final long MAX_GENERATE_WIND = 100;
	public static final long MIN_GENERATE_WIND = 0;
	
	public static final long MAX_GENERATE_HUMIDITY = 100;
	public static final long MIN_GENERATE_HUMIDITY = 0;
	
	public static final long MAX_GENERATE_CO2 = 1000;
	public static final long MIN_GENERATE_CO2 = 0;

	/**
	 * Defaults to one hour between samples.
	 */
	@AttributeDefinition(name = "Time in milliseconds between two sample", description = "Determines the time in milliseconds between two sample.")
	long deltaT() default DELTA_T;
	
	/**
	 * Paired with minGenerateEnergy; by default the range runs from 0 to 100.
	 */
	@AttributeDefinition(name = "Max random delta index", description = "Determines the max random delta index.")
	int maxGenerateEnergy() default MAX_GENERATE_ENERGY;
	
	@AttributeDefinition(name = "Min random delta index", description = "Determines the min random delta index.")
	int minGenerateEnergy() default MIN_GENERATE_ENERGY;
	
	/**
	 * Temperature defaults span -5.0 to 30.0.
	 */
	@AttributeDefinition(name = "Max temperature random", description = "Determines the max temperature random.")
	double maxGenerateTemperature() default MAX_GENERATE_TEMPERATURE;
	
	@AttributeDefinition(name = "Min temperature random", description = "Determines the min temperature random.")
	double minGenerateTemperature() default MIN_GENERATE_TEMPERATURE;
}
