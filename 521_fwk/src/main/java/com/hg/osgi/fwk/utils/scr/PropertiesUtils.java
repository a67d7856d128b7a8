package com.hg.osgi.fwk.utils.scr;

/**
 * Reads component configuration values, with a default for missing ones.
 */
public final class PropertiesUtils {

	private PropertiesUtils() {
	}

	/**
	 * @param value the property value
	 * @param defaultValue the value when the property is missing
	 * @return the value as text, or the default when it is null
	 */
	public static String toString(final Object value, final String defaultValue) {
		// Only null takes the default; an empty string is returned as it is.
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * @param value the property value (a Boolean, or text such as "true")
	 * @param defaultValue the value when the property is missing
	 * @return the value as a boolean, or the default when it is null
	 */
	public static boolean toBoolean(final Object value, final boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Text other than "true" in any case gives false, not the default; "yes" or "1" give
		// false.
		return Boolean.parseBoolean(value.toString());
	}
}
