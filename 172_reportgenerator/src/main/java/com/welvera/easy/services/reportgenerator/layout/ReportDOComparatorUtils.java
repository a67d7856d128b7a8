package com.welvera.easy.services.reportgenerator.layout;

public class ReportDOComparatorUtils {

	/**
	 * Only all-digit parts count as numbers. A part such as "A1" is compared as text.
	 */
	private static String INTEGER_PATTERN = "^\\d+$";
	private ReportDOComparatorUtils() {
		super();
	}

	/**
	 * Compare two numbered names split on "-", numeric parts being compared as numbers.
	 * ex : "1-1-1", "1-12-1", "A1-A2-A3", "a2-a3"
	 */
	public static int compareNumberedNames(String name1, String name2) {
		if (name1 == null || name2 == null) {
			// trie en fonction de la position de la ligne null
			return compareNullParameters(name1, name2);
		}
		// split to get all parts of the name1
		String[] name1Parts = name1.split("-");
		// With the numeric rule, "1-2" sorts before "1-12", whereas a plain string comparison
		// would put it after.
		String[] name2Parts = name2.split("-");

		int compareParts = compareNameParts(name1Parts, name2Parts);

		// A name that is a prefix of the other comes first, so "1-1" is before "1-1-1".
		if (compareParts == 0) {
			// all parts are equals, then the shortest is first
			return Integer.valueOf(name1Parts.length).compareTo(
					Integer.valueOf(name2Parts.length));
		} else {
			return compareParts;
		}

	}

	private static int compareNameParts(String[] name1Parts, String[] name2Parts) {
		int comparePart = 0;

		// for each numbered name parts
		for (int pos = 0; comparePart == 0 && pos < name1Parts.length
				&& pos < name2Parts.length; pos++) {
			final String name1Part = name1Parts[pos].trim();
			final String name2Part = name2Parts[pos].trim();
			if (name1Part.matches(INTEGER_PATTERN)
					&& name2Part.matches(INTEGER_PATTERN)) {
				// two numbers
				comparePart = Integer.valueOf(name1Part).compareTo(Integer.valueOf(name2Part));
			} else {
				comparePart = name1Part.compareTo(name2Part);
			}
		}
		return comparePart;
	}

	/**
	 * Method that compare two elements for null. If they are both null they are equal, else the null one is first
	 */
	public static int compareNullParameters(String name1, String name2) {
		// Null sorts before non-null, and two nulls are equal.
		if(name1 == null){
			if(name2!= null){
				return -1;
			}
			return 0;
		} else {
			if(name2==null){
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Compare two boolean putting TRUE first.
	 */
	public static int compareBoolean(boolean boolean1, boolean boolean2){
		// Returns -1 when only the first is true, so true values sort first.
		int result = 0;
		if(boolean1 && boolean2){
			result = 0;
		} else if(boolean1){
			result = -1;
		} else if(boolean2){
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}
}
