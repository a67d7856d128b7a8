package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common;

/**
 * Represents Configuration of an Attribute.
 * The configuration is described by the following properties:
 * - value. There is no way to determine the real data type of this parameter at
 * runtime. E.g. the same value could either be interpreted as String or Integer.
 * In order to create the appropriate data type, the method 
 * DataTypes.stringToType(String, int) could be used.
 * - isPersistent. Shows whether the Attribute is persistent or not.
 */
public class AttributeConfiguration {

	/**
	 * Fixed at construction; an Attribute copies it once and never rereads it.
	 */
	private final boolean isPersistent;
	/**
	 * Kept as text because its real type is unknown until an attribute description supplies one.
	 */
	private final String value;
	
	
	public AttributeConfiguration(String value, boolean isPersistent) {
		this.value = value;
		this.isPersistent = isPersistent;
	}
	
	/**
	 * Returns whether the Attribute stores the value 
	 * in non-volatile memory.
	 * @return 
	 * true if the attribute is persistent, false otherwise
	 */
	public boolean isPersistent() {
		return isPersistent;
	}
	
	/**
	 * Returns the Attribute value represented as a String.
	 * @return the Attribute value represented as a String
	 */
	public String getValue() {
		return value;
	}
}
