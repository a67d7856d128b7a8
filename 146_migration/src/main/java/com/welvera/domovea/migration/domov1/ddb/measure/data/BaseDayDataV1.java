package com.welvera.domovea.migration.domov1.ddb.measure.data;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlValue;

/**
 * Parses text like "10|1.5;20|2" into keys 10 and 20 mapping to 1.5 and 2.
 */
public class BaseDayDataV1 implements DayDataV1 {

	public static final String SEPARATOR_VALUE = ";";
	/**
	 * Escaped because split takes a regex and a bare pipe would match the empty string.
	 */
	public static final String SEPARATOR_KEY_VALUE = "\\|";

	@XmlValue
	private String contentValue;

	/**
	 * 
	 * @return the raw values as {@link String}
	 */
	public String getRawValues() {
		return contentValue;
	}

	/**
	 * Get the values as a map of keys and values
	 * 
	 * @return a map of the values.
	 * @throws ParseException an error occurs during values parsing
	 */
	public NavigableMap<Long, Number> getValues() throws ParseException {
		NavigableMap<Long, Number> result = new TreeMap<Long, Number>();

		// Null or empty content yields an empty map rather than null.
		if (contentValue != null && !contentValue.isEmpty()) {

			String[] parts = contentValue.split(SEPARATOR_VALUE);

			for (String string : parts) {
				String[] keyValue = string.split(SEPARATOR_KEY_VALUE);
				// Entries without exactly one pipe are skipped silently; a malformed number still
				// throws.
				if (keyValue != null && keyValue.length == 2) {

					// A fixed UK locale makes the dot the decimal mark whatever the JVM default
					// locale is.
					Number value = NumberFormat.getInstance(LOCALE_DEFAULT).parse(keyValue[1]);
					Long key = Long.parseLong(keyValue[0]);

					// A repeated key keeps the last value, and the TreeMap sorts keys ascending.
					result.put(key, value);
				}
			}
		}
		return result;
	}
}
