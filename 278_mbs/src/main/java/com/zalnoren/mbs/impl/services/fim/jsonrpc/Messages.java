/*
 * Holds this package's error texts as constants on an NLS subclass, along with the bundle name and
 * locale used to look them up. NLS.fmt fills the {0} and {1} placeholders in order.
 */
package com.zalnoren.mbs.impl.services.fim.jsonrpc;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.fim.remote.messages";
	public static final String LOCALE	= "";

	/* Constants */
	public static final String NO_FI_OPERATION = "The functional item {0} doesn't have operation {1}.";
	public static final String NULL_CLASS_NAMES = "Class names must not be null.";
	public static final String NO_FI_ACCESS = "Accessing item {0} is not allowed!";
	public static final String NULL_FI_OPERATION = "The functional item operation must not be null.";
	/**
	 * For example, NLS.fmt(GET_PROPERTY_ERROR, "name", "uid1") gives "Cannot get property name for
	 * functional item uid1."
	 */
	public static final String GET_PROPERTY_ERROR = "Cannot get property {0} for functional item {1}.";
	public static final String NULL_FI_PROPERTY = "The functional item property must not be null.";
	/**
	 * Takes the property name first and the UID second, which is the reverse of NO_FI_PROPERTY.
	 */
	public static final String ILLEGAL_STRONG_REFERENCE = "Illegal strong reference value of property {0} for functional item UID {1}.";
	public static final String NO_FI = "There is no functional item with UID {0}.";
	public static final String NO_FI_PROPERTY = "The functional item {0} doesn't have property {1}.";
	public static final String NO_GET_PROPERTY_ACCESS = "Getting property {0} for functional item {1} is not allowed!";
	public static final String SET_PROPERTY_ERROR = "Cannot set value to property {0} for functional item {1}.";
	public static final String INVOKE_OPERATION_ERROR = "Cannot invoke {0} operation of functional item {1}.";
	public static final String NULL_PROPERTIES = "Properties of {0} must not be null.";
	public static final String NO_SET_PROPERTY_ACCESS = "Setting property {0} for functional item {1} is not allowed!";
	public static final String NO_OPERATION_ACCESS = "Invoking {0} operation of functional item {1} is not allowed!";

	/**
	 * Private, so the class only serves as a holder of constants.
	 */
	private Messages() {
	}


}
