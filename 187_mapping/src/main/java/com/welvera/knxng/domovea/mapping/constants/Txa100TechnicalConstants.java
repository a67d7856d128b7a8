package com.welvera.knxng.domovea.mapping.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookup table for TXA100 catalog parameter names; it has no instances.
 */
public class Txa100TechnicalConstants {
	/**
	 * TXA100's timer duration parameter name in catalog
	 */
	private static final String TXA100_TIMER_DURATION_CATALOG_NAME = "catalog.parameter.Timerduration";
	/**
	 * Private constructor so the class cannot be instantiated.
	 */
	private Txa100TechnicalConstants() {
	}

	/**
	 * KEY = the TXA100 catalog parameter name, 
	 * VALUE = the domovea group name
	 */
	public static final Map<String, String> PARAMETER_NAMES_MAPPING = new HashMap<String, String>();
	static  {
		// Maps the catalog name to the TIMER_DURATION key, so both sides must change together.
		PARAMETER_NAMES_MAPPING.put(TXA100_TIMER_DURATION_CATALOG_NAME, DomoveaMapperConstants.TIMER_DURATION);
	}
	
}
