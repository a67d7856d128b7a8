/*
 * Holds the property key names for a measure's cache, sampling, storage and event settings.
 * Lookups by these keys are exact, case-sensitive string matches.
 */
package com.welvera.domovea.measures.constants;

public final class MeasuresConfigurationConstants {
    public static final String IS_CACHE_ENABLE_PROPERTY = "isCacheEnable";
    public static final String MAX_CAPACITY_PROPERTY = "maxCapacity";
    public static final String VALIDITY_PERIOD_PROPERTY = "validityPeriod";
    public static final String SAMPLING_PERIOD_PROPERTY = "samplingPeriod";
    public static final String IS_PERIODIC_PROPERTY = "periodic";
    public static final String STORAGE_BEHAVIOR_PROPERTY = "storageBehavior";
    public static final String SAMPLING_COMBINATION_PROPERTY = "samplingCombination";
    public static final String IS_SENDING_EVENTS_PROPERTY = "sendingEvents";

    /**
     * The private constructor keeps this class a pure holder of constants that cannot be
     * instantiated.
     */
    private MeasuresConfigurationConstants() {
    }
}
