/*
 * Parses one day's extrema entries, each a key and a bracketed min/max pair, into a sorted map
 * that stores two values per entry. It replaces the plain key-value parsing inherited for day
 * data.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data.extrema;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseDayDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.DayDataV1;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;

public class ExtremaDayDataV1 extends BaseDayDataV1 implements DayDataV1 {

	private static final String REGEX_MIN_MAX = "\\[(.*)\\/(.*)\\]";

	@XmlAttribute(name="d")
	private int day;

	public int getDayNumber() {
		return day;
	}

	@Override
	public NavigableMap<Long, Number> getValues() throws ParseException {

		NavigableMap<Long, Number> result = new TreeMap<Long, Number>();

		String rawValues = getRawValues();
		if (rawValues != null && !rawValues.isEmpty()) {

			String[] parts = rawValues.split(SEPARATOR_VALUE);

			for (String string : parts) {
				String[] keyValue = string.split(SEPARATOR_KEY_VALUE);

				//extract min/max values
				Pattern datePatt = Pattern.compile(REGEX_MIN_MAX);
				// Every entry must contain a "|"; otherwise reading keyValue[1] throws
				// ArrayIndexOutOfBoundsException.
				Matcher m = datePatt.matcher(keyValue[1]);

				Number min = null;
				Number max = null;
				// Text not shaped like "[min/max]" still stores its key, with null for both
				// values.
				if (m.matches()) {
					 min = NumberFormat.getInstance(LOCALE_DEFAULT).parse(m.group(1));
					 max = NumberFormat.getInstance(LOCALE_DEFAULT).parse(m.group(2));
				}

				Long key = Long.parseLong(keyValue[0]);

				// For "10|[1.5/3.2]", the min 1.5 goes under key 10 and the max 3.2 under key 11.
				result.put(key, min);
				result.put(key + 1, max);
			}
		}
		return result;
	}
}
