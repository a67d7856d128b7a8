package com.hg.osgi.fwk.utils.software;

/**
 * A software version such as "1.2" or "2.10.3", ordered segment by segment: numeric segments by
 * their value (so 1.10 is above 1.9), other segments as text; a missing segment counts as 0
 * (so 1.2 equals 1.2.0).
 */
public class Version implements Comparable<Version> {

	private final String[] segments;

	/**
	 * @param version the version text, segments separated by dots
	 */
	public Version(String version) {
		// A null version throws NullPointerException. split drops trailing empty parts, so "1.2."
		// has two segments.
		this.segments = version.trim().split("\\.");
	}

	@Override
	public int compareTo(Version other) {
		int length = Math.max(segments.length, other.segments.length);
		for (int i = 0; i < length; i++) {
			String mine = i < segments.length ? segments[i] : "0";
			String theirs = i < other.segments.length ? other.segments[i] : "0";
			int result;
			if (isNumber(mine) && isNumber(theirs)) {
				// BigInteger keeps numeric segments of any length from overflowing.
				result = new java.math.BigInteger(mine).compareTo(new java.math.BigInteger(theirs));
			} else {
				// Mixed segments compare as text, so "10" sorts below "9a".
				result = mine.compareTo(theirs);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private static boolean isNumber(String segment) {
		if (segment.isEmpty()) {
			return false;
		}
		for (int i = 0; i < segment.length(); i++) {
			if (!Character.isDigit(segment.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
