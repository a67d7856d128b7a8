/*
 * Lists the three kinds of property event; each constant's value string equals its own name.
 */
package com.zalnoren.mbs.services.onvif.da.items.events;

public enum PropertyOperation {
	
	INITIALIZED("INITIALIZED"),
	CHANGED("CHANGED"),
	DELETED("DELETED");
	
	private final String value;
	PropertyOperation(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
	
}
