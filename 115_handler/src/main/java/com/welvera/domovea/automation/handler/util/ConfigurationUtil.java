package com.welvera.domovea.automation.handler.util;

import com.welvera.domovea.system.datetime.util.CalendarUtil;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * This class provides tools to read configurations properties.
 *
 */
public class ConfigurationUtil {

	/**
	 * Boolean properties are compared against these lowercase strings after trimming, so only
	 * "true" and "false" are accepted.
	 */
	private static final String BOOLEAN_TRUE = "true";
	private static final String BOOLEAN_FALSE = "false";

	@CoverageIgnore(reason = "trivial")
	private ConfigurationUtil() {
		// Here to set the constructor to private
	}

	/**
	 * Read a {@link Configuration} property as a {@link Calendar}.
	 *
	 * @param configuration
	 *            = the {@link Configuration} containing the property to read
	 * @param property
	 *            = the name of the {@link Configuration} property to read
	 * @param format
	 *            = the format of the {@link Configuration} property
	 * @param clazz
	 *            = the class where the property is read
	 * @return the property or null if the property is empty or doesn't exist
	 * @exception {@link
	 *                IllegalArgumentException} if the property format is not
	 *                correct
	 */
	public static final Calendar parseCalendar(final Configuration configuration, final String property,
			final String format, final Class<?> clazz) {
		Calendar result = null;
		// A missing key gives null, and the cast fails if the stored value is not a String.
		final String value = (String) (configuration.containsKey(property) ? configuration.get(property) : null);
		// A null or empty value makes the method return null instead of throwing.
		if ((value != null) && !value.isEmpty()) {
			Date d = null;
			try {
				// the String to Date conversion
				d = new SimpleDateFormat(format).parse(configuration.get(property).toString());
				// The calendar comes from CalendarUtil and not from Calendar.getInstance, so it is
				// built the way that utility builds it.
				result = CalendarUtil.getInstance();
				result.setTime(d);
			} catch (final ParseException e) {
				// Only a ParseException becomes an IllegalArgumentException; a format that does
				// not match the input fails here.
				throw new IllegalArgumentException(getMessageForParameterValueNotCorrect(clazz, property));
			}
		}
		return result;
	}

	/**
	 * Read an integer value from a {@link Configuration} and check that it is
	 * strictly greater than zero.
	 *
	 * @param configuration
	 *            = the {@link Configuration} containing the property to read
	 * @param property
	 *            = the name of the {@link Configuration} property to read
	 * @param clazz
	 *            = the class where the property is read
	 * @return the integer value
	 * @exception {@link
	 *                IllegalArgumentException} if the property is not set, if
	 *                it is not a number or if it is not strictly greater than
	 *                zero
	 */
	public static final int getIntGreaterThanZero(final Configuration configuration, final String property,
			final Class<?> clazz) {
		int value = 0;
		// Check the property is set
		if (configuration.get(property) == null) {
			throw new IllegalArgumentException(getMessageForParameterNull(clazz, property));
		} else { // The property is a number
			try {
				// Any Number is accepted and truncated, so 2.9 gives 2 and 0.5 gives 0, which is
				// then rejected.
				value = ((Number) configuration.get(property)).intValue();
			} catch (final ClassCastException ex) {
				// A value that is not a Number, such as the String "5", is rejected and not
				// parsed.
				throw new IllegalArgumentException(getMessageForParameterValueNotCorrect(clazz, property), ex);
			}
		}
		// Zero and negative values are rejected, so the smallest valid result is 1.
		if (value <= 0) {
			throw new IllegalArgumentException(getMessageForParameterValueNotCorrect(clazz, property));
		}
		return value;
	}

	/**
	 * Gets the message for parameter value is not correct.
	 *
	 * @param clazz
	 *            the clazz
	 * @param parameter
	 *            the parameter
	 * @return the message for parameter value is not correct
	 */
	public static final String getMessageForParameterValueNotCorrect(final Class<?> clazz, final String parameter) {
		final StringBuilder result = new StringBuilder();
		// The class is appended with its toString, so the message starts with "class " and the
		// fully qualified class name.
		result.append(clazz);
		result.append(" : ");
		result.append("'");
		result.append(parameter);
		result.append("' property is not correct in the configuration..");
		return result.toString();
	}

	/**
	 * Gets the message for parameter null.
	 *
	 * @param clazz
	 *            the clazz
	 * @param parameter
	 *            the parameter
	 * @return the message for parameter null
	 */
	public static final String getMessageForParameterNull(final Class<?> clazz, final String parameter) {
		final StringBuilder result = new StringBuilder();
		result.append(clazz);
		result.append(" : ");
		result.append("'");
		result.append(parameter);
		result.append("' property can't be null.");
		return result.toString();
	}

	/**
	 * Gets the boolean value of the property from the configuration or the
	 * default value if the property is not found.
	 *
	 * @param configuration
	 *            the {@link Configuration} to read
	 * @param checkProperty
	 *            true if the property presence in the configuration has to be
	 *            checked.
	 * @param property
	 *            the property name to find
	 * @param defaultValue
	 *            the default value
	 * @param clazz
	 *            the classname where the property is checked (used for errors).
	 * @return the boolean value or default value
	 */
	public static final boolean getBooleanProperty(final Configuration configuration, final boolean checkProperty,
			final String property, final boolean defaultValue, final Class<?> clazz) {
		Boolean result = defaultValue;
		// When checkProperty is true, a missing key throws; when it is false, the default is
		// returned.
		if (checkProperty && !configuration.containsKey(property)) {
			throw new IllegalArgumentException(getMessageForParameterNull(clazz, property));
		}
		if (configuration.containsKey(property)) {
			// The value may be a Boolean or a String, so " TRUE " is read as true; a key present
			// with a null value throws NullPointerException.
			final String value = configuration.get(property).toString().trim().toLowerCase();
			if (value.equals(BOOLEAN_TRUE) || value.equals(BOOLEAN_FALSE)) {
				result = Boolean.parseBoolean(value);
			} else {
				// Any value other than true or false throws, even when checkProperty is false.
				throw new IllegalArgumentException(getMessageForParameterValueNotCorrect(clazz, property));
			}
		}
		return result;
	}

	/**
	 * Read an integer value from a {@link Configuration} and check that it is
	 * between minimum and maximum (inclusive).
	 *
	 * @param configuration
	 *            = the {@link Configuration} containing the property to read
	 * @param property
	 *            = the name of the {@link Configuration} property to read
	 * @param minimum
	 *            = the minimum value
	 * @param maximum
	 *            = the maximum value
	 * @param clazz
	 *            = the class where the property is read
	 * @return the integer value
	 * @exception {@link
	 *                IllegalArgumentException} if the property is not set, if
	 *                it is not a number or if it is lower than minimum or
	 *                greater than maximum
	 */
	public static final int getInt(final Configuration configuration, final String property, final int minimum,
			final int maximum, final Class<?> clazz) {
		int value = 0;
		// Check the property is set
		if (configuration.get(property) == null) {
			throw new IllegalArgumentException(getMessageForParameterNull(clazz, property));
		} else { // The property is a number
			try {
				// The value is truncated like in getIntGreaterThanZero, and the bounds check below
				// runs on the truncated value.
				value = ((Number) configuration.get(property)).intValue();
			} catch (final ClassCastException ex) {
				throw new IllegalArgumentException(getMessageForParameterValueNotCorrect(clazz, property), ex);
			}
		}
		// Both bounds are inclusive, so with minimum 1 and maximum 31 both 1 and 31 pass.
		if ((value < minimum) || (value > maximum)) {
			throw new IllegalArgumentException(getMessageForParameterValueNotCorrect(clazz, property));
		}
		return value;
	}

}
