package com.zalnoren.util.text;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses the date form of HTTP headers (RFC 1123, e.g.
 * {@code "Sun, 06 Nov 1994 08:49:37 GMT"}). Parsing also accepts the two older HTTP forms
 * (RFC 850 and ANSI C asctime).
 */
public final class DateFormat {

	/** The RFC 1123 pattern, also used by {@link #format(long, String, TimeZone)} for a null pattern. */
	private static final String RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/**
	 * The patterns are tried in order, and the first one that consumes the whole text wins. RFC
	 * 850 has a two-digit year, which SimpleDateFormat places within 80 years before and 20 after
	 * the time of parsing.
	 */
	private static final String[] PARSE_PATTERNS = {
		RFC1123, "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"
	};

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private DateFormat() {
	}

	/**
	 * @param time milliseconds since the epoch
	 * @return the time in RFC 1123 form, in GMT
	 */
	public static String format(long time) {
		return format(time, null, GMT);
	}

	/**
	 * @param time milliseconds since the epoch
	 * @param pattern a {@link SimpleDateFormat} pattern (English names), or null for RFC 1123
	 * @param zone the time zone to show the time in
	 * @return the formatted time
	 */
	public static String format(long time, String pattern, TimeZone zone) {
		// Locale.US keeps day and month names English whatever the default locale is. A new
		// instance per call avoids sharing SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat f = new SimpleDateFormat(pattern != null ? pattern : RFC1123, Locale.US);
		f.setTimeZone(zone);
		return f.format(new Date(time));
	}

	/**
	 * @param date a date in RFC 1123, RFC 850 or asctime form (asctime is taken as GMT)
	 * @return the time in milliseconds since the epoch
	 * @throws IllegalArgumentException if the text is in none of these forms
	 */
	public static long parse(String date) {
		// A null date throws NullPointerException here.
		String text = date.trim();
		for (int i = 0; i < PARSE_PATTERNS.length; i++) {
			SimpleDateFormat f = new SimpleDateFormat(PARSE_PATTERNS[i], Locale.US);
			// GMT applies only where the text has no zone, as in asctime. A zone in the text
			// overrides it.
			f.setTimeZone(GMT);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(text, pos);
			// parse with a position accepts a prefix. Requiring the index to reach the end rejects
			// trailing text, for example a date followed by extra words.
			if (d != null && pos.getIndex() == text.length()) {
				return d.getTime();
			}
		}
		throw new IllegalArgumentException("Invalid date: " + date);
	}
}
