package com.zalnoren.mbs.services.zwave.util;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Used to get configuration-related properties.
 */
@ProviderType
public interface SystemPropertiesAccess
{

	/**
	 * Gets the property as String.
	 * 
	 * @param propName property name
	 * @param defaultValue default value to be used
	 * @return property value or the default if unset
	 */
	public String getPropertyAsString(String propName,
			String defaultValue);


	/**
	 * Gets the property as int.
	 * 
	 * @param propName property name
	 * @param defaultValue default value to be used
	 * @return property value or the default if unset
	 */
	public int getPropertyAsInt(String propName,
			int defaultValue);

	/**
	 * Gets the property as boolean.
	 * 
	 * @param propName property name
	 * @return property value
	 */
	public boolean getPropertyAsBoolean(String propName);

}
