/*
 * Gson entry describing one measure type in measure_types.json. It holds the type name, the path
 * of the type's default configuration file, the properties a creation request must supply as
 * strings, and defaults for optional properties.
 */
package com.welvera.domovea.measures.services.configuration.impl;

import com.google.gson.annotations.Expose;

import java.util.Map;

public class JsonMeasureType {

	@Expose
	private String type;
	
	@Expose
	private String pathConfig;
	
	@Expose
	private String[] mandatoryProperties;
	
	/**
	 * Maps each optional property name to the default value filled in when a request omits it.
	 */
	@Expose
	private Map<String,String> optionalProperties;
	
	@Expose
	private String className;
	
	public JsonMeasureType() {
	}

	public String getMeasureType() {
		return type;
	}

	public String getPathConfig() {
		return pathConfig;
	}

	public String[] getMandatoryProperties() {
		return mandatoryProperties;
	}
	
	public Map<String,String> getOptionalProperties() {
		return optionalProperties;
	}
	
	public String getClassName() {
		return className;
	}
	
}
