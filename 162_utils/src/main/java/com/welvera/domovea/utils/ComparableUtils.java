package com.welvera.domovea.utils;

/**
 * Compares two values with a comparison operator given as text.
 */
public final class ComparableUtils {

	private ComparableUtils() {
	}

	/**
	 * @param a the left value
	 * @param b the right value
	 * @param operator one of "==", "!=", ">", ">=", "<", "<="
	 * @return whether "a operator b" holds
	 * @throws IllegalArgumentException for any other operator
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean compare(Comparable a, Comparable b, String operator) {
		// The comparison runs before the operator is checked, so a null left value throws
		// NullPointerException even when the operator is unknown.
		int c = a.compareTo(b);
		switch (operator) {
		case "==":
			return c == 0;
		case "!=":
			return c != 0;
		case ">":
			return c > 0;
		case ">=":
			return c >= 0;
		case "<":
			return c < 0;
		case "<=":
			return c <= 0;
		default:
			throw new IllegalArgumentException("Unknown operator : " + operator);
		}
	}
}
