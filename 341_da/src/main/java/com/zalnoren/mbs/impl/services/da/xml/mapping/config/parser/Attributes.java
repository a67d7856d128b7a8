package com.zalnoren.mbs.impl.services.da.xml.mapping.config.parser;

/**
 * This class contains constants for every attribute of the pattern with needed information for every
 * adapter.
 */
public interface Attributes {
	/**
	 * The <MAPPING> uid attribute.
	 */
	public static final String UID = "uid";
	
	/**
	 * The <DEVICE PROPERTY> name attribute.
	 */
	public static final String NAME = "name";
	
	/**
	 * The <DEVICE PROPERTY> value attribute.
	 */
	public static final String VALUE = "value";
	
	/**
	 * The <DEVICE> type attribute.
	 */
	public static final String TYPE = "type";
	
	/**
	 * The <DEVICE> vendor attribute.
	 */
	public static final String VENDOR = "vendor";
	
	/**
	 * The <DEVICE> version attribute.
	 */
	public static final String VERSION = "version";
	
	/**
	 * The <DEVICE> device filter attribute (LDAP).
	 */
	public static final String LDAP = "ldap";
	
	/**
	 * The <MAPPING-CONFIGS> adapter attribute.
	 */
	public static final String ADAPTER = "adapter";
	
	/**
	 * This attribute is required in every element in a Map value.
	 */
	public static final String KEY = "key";
}
