/*
 * Root object of measure_types.json, holding the array of measure type entries that
 * MeasureConfigurationFactory searches by name.
 */
package com.welvera.domovea.measures.services.configuration.impl;

import com.google.gson.annotations.Expose;

public class JsonMeasureTypes {

	@Expose
	private JsonMeasureType[] measureTypes;

	public JsonMeasureTypes() {
		
	}
	
	public JsonMeasureType[] getMeasureTypes() {
		return measureTypes;
	}

}
