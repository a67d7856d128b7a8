package com.hg.osgi.fwk.database.measure.impl.constants;

/**
 * Constants used by MeasureAdmin.
 *
 */
public class MeasureAdminConstants {

	/**
	 * Stores the rest of the configuration of the measure.
	 */
	public static final String MEASURE_CONFIGURATION="measureconfiguration";
	
	/**
	 * Stores the Status of the measure.
	 */
	public static final String MEASURE_STATUS="status";
	/**
	 * Name of the service property used to set the targetReference of the measure.
	 */
	public static final String SERVICE_PROP_TARGET="target";
	
	/**
	 * Name of the property used to set the maximum number of measures allowed.
	 */
	public static final String PROP_MAX_MEASURE_NAME="maxmeasure";
	/**
	 * Description of the property used to set the maximum number of measures allowed.
	 */
	public static final String PROP_MAX_MEASURE_DESCRIPTION="The maximum number of allowed measures.";
	/**
	 * Default value of the property used to set the maximum number of measures allowed.
	 */
	public static final int PROP_MAX_MEASURE_VALUE=100;
	
	/**
	 * Private constructor so this holder of static constants is never instantiated; add new keys
	 * as static final fields rather than instance state.
	 */
	private MeasureAdminConstants() {
		
	}
}
