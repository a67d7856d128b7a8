/*
 * Truncates a string to a maximum length, mapping null to an empty string.
 */
package com.welvera.knxng.domovea.mapping.utils;

public class StringFormater {

	private StringFormater(){}
	
	
	public static String split(String field, int size) {
		if (field == null) {
			field = "";
		}

		// Example: "abcdef" with size 4 becomes "abcd"; a negative size makes substring throw.
		if (field.length() > size) {
			field = field.substring(0, size);
		}

		return field;
	}
}
