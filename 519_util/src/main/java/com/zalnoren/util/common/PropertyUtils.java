package com.zalnoren.util.common;

import java.util.Properties;

import org.osgi.framework.BundleContext;

/**
 * Reads framework and system properties: through the bundle context when one is given (the
 * framework's own properties, then the system properties), otherwise from the system properties.
 * The setters change the system properties.
 */
public final class PropertyUtils {

	private PropertyUtils() {
	}

	/**
	 * Returns the property, or null when it is not set.
	 */
	public static String getProperty(BundleContext bc, String key) {
		// A null context means framework-only properties are never seen.
		return bc != null ? bc.getProperty(key) : System.getProperty(key);
	}

	/**
	 * Returns the property, or <code>def</code> when it is not set.
	 */
	public static String getProperty(BundleContext bc, String key, String def) {
		String value = getProperty(bc, key);
		return value != null ? value : def;
	}

	/**
	 * Returns true when the property is set to "true", ignoring case.
	 */
	public static boolean getBoolean(BundleContext bc, String key) {
		// Boolean.valueOf gives false for null and for any text other than "true", so an unset
		// property or "yes" reads as false.
		return Boolean.valueOf(getProperty(bc, key)).booleanValue();
	}

	/**
	 * Returns the property as an integer, or <code>def</code> when it is not set or is not a
	 * number.
	 */
	public static Integer getInteger(BundleContext bc, String key, Integer def) {
		String value = getProperty(bc, key);
		if (value != null) {
			try {
				// Trimmed, so " 42 " parses. A value outside the int range also fails and yields
				// def.
				return Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
			}
		}
		// def may itself be null, so callers must allow a null result.
		return def;
	}

	/**
	 * Returns the property as a long, or <code>def</code> when it is not set or is not a number.
	 */
	public static Long getLong(BundleContext bc, String key, long def) {
		// The default is a primitive, so this never returns null.
		String value = getProperty(bc, key);
		if (value != null) {
			try {
				return Long.valueOf(value.trim());
			} catch (NumberFormatException e) {
			}
		}
		return Long.valueOf(def);
	}

	/**
	 * Returns the properties as the bundle context sees them (framework properties, then system
	 * properties); the system properties when the context is null. The system properties are its
	 * entries (a copy), so that a caller can list or copy them.
	 */
	public static Properties getProperties(final BundleContext bc) {
		if (bc == null) {
			// This is the live system properties object: changing it changes the JVM's properties.
			return System.getProperties();
		}
		// Only getProperty(String) asks the context. get, keySet and iteration see just the copied
		// system properties.
		final Properties props = new Properties() {
			@Override
			public String getProperty(String key) {
				String value = bc.getProperty(key);
				return value != null ? value : super.getProperty(key);
			}
		};
		// Copied at call time; later changes to the system properties are not seen.
		props.putAll(System.getProperties());
		return props;
	}

	/**
	 * Replaces the system properties.
	 */
	public static void setProperties(Properties props) {
		// Affects every bundle in the JVM.
		System.setProperties(props);
	}

	/**
	 * Sets the system property.
	 */
	public static void setProperty(String key, String value) {
		System.setProperty(key, value);
	}

	/**
	 * Removes the system property.
	 */
	public static void removeProperty(String key) {
		System.clearProperty(key);
	}
}
