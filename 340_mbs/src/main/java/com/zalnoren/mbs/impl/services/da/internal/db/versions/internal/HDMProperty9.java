package com.zalnoren.mbs.impl.services.da.internal.db.versions.internal;

/**
 * A property name as storage version 9 keeps it: the name, its lower-case form and their hash codes. Ordered by
 * hash code, then by name.
 */
public class HDMProperty9 {
	public static final int EQUALS = 0;
	public static final int LESS = -1;
	public static final int GREATER = 1;

	public String propertyName;
	public String lowerPropertyName;
	public int hashCode;
	public int lowerHashCode;

	public HDMProperty9(String propertyName, String lowerPropertyName, int hashCode, int lowerHashCode) {
		this.propertyName = propertyName;
		this.lowerPropertyName = lowerPropertyName;
		this.hashCode = hashCode;
		this.lowerHashCode = lowerHashCode;
	}

	/**
	 * @return exactly {@link #LESS}, {@link #EQUALS} or {@link #GREATER}
	 */
	public int compareTo(HDMProperty9 property) {
		// Orders by hash code first, so the order is not alphabetical; the name only decides
		// between equal hash codes. The lower-case name and its hash code take no part.
		if (hashCode != property.hashCode) {
			// Compared, not subtracted: hashCode - property.hashCode overflows for far-apart
			// values, e.g. Integer.MIN_VALUE and 1.
			return hashCode < property.hashCode ? LESS : GREATER;
		}
		int compare = propertyName.compareTo(property.propertyName);
		// Folds String.compareTo's difference, which can be any int, into -1, 0 or 1.
		return compare == 0 ? EQUALS : (compare < 0 ? LESS : GREATER);
	}
}
