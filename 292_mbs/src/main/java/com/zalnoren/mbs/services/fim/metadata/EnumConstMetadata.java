package com.zalnoren.mbs.services.fim.metadata;

import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * One constant of an enumerated type: its user friendly name and its value (for a Java enum, the
 * constant's name()). Two constants are equal when their values are equal.
 */
@Version("1.0.0")
public final class EnumConstMetadata {

	private final String name;
	private final String value;

	public EnumConstMetadata(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Only value decides equality, so constants with the same value but different names are equal;
	 * hashCode must keep to value alone.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof EnumConstMetadata)) {
			return false;
		}
		String other = ((EnumConstMetadata) obj).value;
		return (value == null) ? other == null : value.equals(other);
	}

	public int hashCode() {
		// A null value hashes to 0, in line with equals treating two null values as equal.
		return (value == null) ? 0 : value.hashCode();
	}

	public String toString() {
		return value + "=" + name;
	}
}
