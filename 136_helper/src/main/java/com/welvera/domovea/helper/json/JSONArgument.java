package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.Argument;

/**
 * Json object to retrieve a typed argument of an operation: its datatype and its value, both as strings.
 */
public class JSONArgument implements Argument {

	/**
	 * Expose matters only to a Gson built to skip unexposed fields; both fields are exposed either
	 * way.
	 */
	@Expose private String type;
	@Expose private String value;

	@Override public String getType() { return type; }
	@Override public String getValue() { return value; }
	@Override public void setValue(String value) { this.value = value; }
	@Override public void setType(String type) { this.type = type; }
}
