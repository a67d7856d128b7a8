package com.welvera.domovea.automation.commons.util;

import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Map;

/**
 * Configuration Utility class.
 * 
 */
public class ConfigurationUtil {

	/** Boolean true value */
	private static final String BOOLEAN_TRUE	= "true";
	
	/** Boolean false value */
	private static final String BOOLEAN_FALSE	= "false";

	/** Private constructor for utility class */
	@CoverageIgnore(reason = "trivial")
	private ConfigurationUtil() {
		super();
	}
	
	/**
	 * Gets property for given key
	 * 
	 * @param configuration
	 *            The configuration.
	 * @param property
	 *            The key property.
	 * @param enumeration
	 *            The enumeration to get property from.
	 * @param clazz
	 *            The clazz concerned.
	 * @return The enumeration constant.
	 */
	public static final <T extends Enum<T>> T getEnumProperty(Map<String, String> configuration, String property, Class<T> enumeration, Class<?> clazz) {
		// Unlike the other getters, there is no default value. A missing key is always an error.
		if (!configuration.containsKey(property)) {
			throw new IllegalArgumentException(getMessageForParameterNotInConfiguration(clazz, property));
		}

		try {
			// Matching is exact and case-sensitive, so a value with different case or extra spaces
			// is rejected. A key mapped to null makes Enum.valueOf throw NullPointerException,
			// which this catch does not wrap.
			return Enum.valueOf(enumeration, configuration.get(property));
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException(getMessageForParameterValueNotCorrect(clazz, property), ex);
		}
	}

	/**
	 * Gets property of type string for given key.
	 * 
	 * @param configuration
	 *            The configuration.
	 * @param checkProperty
	 *            Flag checking property, if <code>true</code>, throw an exception if absent.
	 * @param property
	 *            The key property.
	 * @param defaultValue
	 *            The default value.
	 * @param clazz
	 *            The clazz to get property from.
	 * @return The property string.
	 */
	public static final String getStringProperty(Map<String, String> configuration, boolean checkProperty, String property, String defaultValue, Class<?> clazz) {
		// The default is used only when the key is absent and checkProperty is false.
		String result = defaultValue;
		if (checkProperty && !configuration.containsKey(property)) {
			throw new IllegalArgumentException(getMessageForParameterNotInConfiguration(clazz, property));
		}
		// A key that is present but mapped to null returns null, not the default value.
		if (configuration.containsKey(property)) {
			result = configuration.get(property);
		}
		return result;
	}

	/**
	 * Gets property of type string for given key.
	 * 
	 * @param configuration
	 *            The configuration.
	 * @param property
	 *            The key property.
	 * @param clazz
	 *            The clazz to get property from.
	 * @return The property string.
	 */
	public static final String getStringProperty(Map<String, String> configuration, String property, Class<?> clazz) {
		// The key is mandatory, so the null default is never returned for a missing key.
		return getStringProperty(configuration, true, property, null, clazz);
	}

	/**
	 * Gets property of type boolean for given key.
	 * 
	 * @param configuration
	 *            The configuration.
	 * @param checkProperty
	 *            Flag checking property, if <code>true</code>, throw an exception if absent.
	 * @param property
	 *            The key property.
	 * @param defaultValue
	 *            The default value.
	 * @param clazz
	 *            The clazz to get property from.
	 * @return The property boolean.
	 */
	public static final boolean getBooleanProperty(Map<String, String> configuration, boolean checkProperty, String property, boolean defaultValue, Class<?> clazz) {
		// Kept boxed so the parsed value and the default share one variable. It is unboxed on
		// return.
		Boolean result = defaultValue;
		if (checkProperty && !configuration.containsKey(property)) {
			throw new IllegalArgumentException(getMessageForParameterNotInConfiguration(clazz, property));
		}

		if (configuration.containsKey(property)) {
			// Case and surrounding spaces are ignored, so " TRUE " is accepted. A key mapped to
			// null throws NullPointerException here.
			String value = configuration.get(property).trim().toLowerCase();
			// Anything other than true or false, such as "yes" or "1", is rejected.
			// Boolean.parseBoolean alone would silently turn it into false.
			if (!value.equals(BOOLEAN_TRUE) && !value.equals(BOOLEAN_FALSE)) {
				throw new IllegalArgumentException(getMessageForParameterValueNotCorrect(clazz, property));
			}
			result = Boolean.parseBoolean(value);
		}
		return result;
	}

	/**
	 * Gets property of type number for given key.
	 * 
	 * @param configuration
	 *            The configuration.
	 * @param checkProperty
	 *            Flag checking property, if <code>true</code>, throw an exception if absent.
	 * @param property
	 *            The key property.
	 * @param defaultValue
	 *            The default value.
	 * @param clazz
	 *            The clazz to get property from.
	 * @return The property number.
	 */
	public static final Number getNumberProperty(Map<String, String> configuration, boolean checkProperty, String property, Number defaultValue, Class<?> clazz) {
		Number result = defaultValue;

		if (checkProperty && !configuration.containsKey(property)) {
			throw new IllegalArgumentException(getMessageForParameterNotInConfiguration(clazz, property));
		}

		if (configuration.containsKey(property)) {
			// Surrounding spaces are removed before parsing. A key mapped to null fails here with
			// a NullPointerException rather than the configuration error.
			String value = configuration.get(property).trim().toLowerCase();
			try {
				// The parse uses the default locale's format, so the decimal and grouping
				// separators depend on the JVM locale. Parsing stops at the first character it
				// cannot read, so "12abc" yields 12. Only input with no leading number, such as an
				// empty string, raises ParseException. The result is a Long when the value fits,
				// otherwise a Double.
				result = NumberFormat.getInstance().parse(value);
			} catch (ParseException ex) {
				throw new IllegalArgumentException(getMessageForParameterValueNotCorrect(clazz, property), ex);
			}
		}
		return result;
	}

	/**
	 * Check key in the configuration.
	 * 
	 * @param configuration
	 *            The configuration.
	 * @param property
	 *            The key property.
	 * @param clazz
	 *            The given clazz.
	 * @return <code>true</code> if the key is in the configuration.
	 * @throws IllegalArgumentException
	 *             If key is not in the configuration.
	 */
	public static final boolean checkKeyInConfiguration(Map<String, String> configuration, String property, Class<?> clazz) {
		if (!configuration.containsKey(property)) {
			throw new IllegalArgumentException(getMessageForParameterNotInConfiguration(clazz, property));
		}
		// This returns true or throws, never false. That lets callers use it inside boolean
		// expressions.
		return true;
	}

	/**
	 * Gives error log message for given class and key.
	 * 
	 * @param clazz
	 *            The given clazz.
	 * @param parameter
	 *            The key.
	 * @return the error log message.
	 */
	public static final String getMessageForParameterNotInConfiguration(Class<?> clazz, String parameter) {
		// Class.toString() prefixes "class ", giving e.g. "class a.B : 'key' is not in the
		// configuration."
		return clazz + " : '" + parameter + "' is not in the configuration.";
	}

	/**
	 * Gives error log message for incorrect value associated to given class and key.
	 * 
	 * @param clazz
	 *            The given clazz.
	 * @param parameter
	 *            The key.
	 * @return the error log message.
	 */
	public static final String getMessageForParameterValueNotCorrect(Class<?> clazz, String parameter) {
		return clazz + " : '" + parameter + "' is not correct in the configuration.";
	}

	/**
	 * Gives error log message for an unsupported value associated to given class.
	 * 
	 * @param clazz
	 *            The given class.
	 * @param valueNotSupported
	 *            The unsupported value.
	 * @return The message describing the error.
	 */
	public static final String getMessageForParameterValueNotSupported(Class<?> clazz, Object valueNotSupported) {
		return clazz + " : '" + valueNotSupported + "' not supported.";
	}

	/**
	 * Gets property of type time for given key.
	 * 
	 * @param configuration
	 *            The configuration.
	 * @param property
	 *            The key property.
	 * @param clazz
	 *            The calling class.
	 * @return The time value.
	 */
	public static final String getTimeProperty(Map<String, String> configuration, String property, Class<?> clazz) {
		if (!configuration.containsKey(property)) {
			throw new IllegalArgumentException(getMessageForParameterNotInConfiguration(clazz, property));
		}

		String result = configuration.get(property);
		try{
			// The parse only validates the value. The raw string is returned unchanged.
			DateTimeUtil.getIsoLocalTime(result);
		}catch (IllegalArgumentException | UnsupportedOperationException ex) {
			throw new IllegalArgumentException(getMessageForParameterValueNotCorrect(clazz, property), ex);
		}
		
		return result;
	}
	
	/**
	 * Gets property of type date for given key.
	 * 
	 * @param configuration
	 *            The configuration.
	 * @param property
	 *            The key property.
	 * @param clazz
	 *            The calling class.
	 * @return The date value.
	 */
	public static final String getDateProperty(Map<String, String> configuration, String property, Class<?> clazz) {
		if (!configuration.containsKey(property)) {
			throw new IllegalArgumentException(getMessageForParameterNotInConfiguration(clazz, property));
		}

		String result = configuration.get(property);
		// Slashes are accepted as separators for the check only. The caller still receives the
		// value as written, e.g. "2020/01/31" rather than "2020-01-31".
		String sDate = result.replace("/", "-");
		try{
			DateTimeUtil.getDateTime("YYYY-MM-dd", sDate);
		}catch (IllegalArgumentException | UnsupportedOperationException ex) {
			throw new IllegalArgumentException(getMessageForParameterValueNotCorrect(clazz, property), ex);
		}
		
		return result;
	}
}
