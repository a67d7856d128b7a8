package com.zalnoren.util.meta;

import org.osgi.framework.Version;

/**
 * Turns the text form of typed values into their objects.
 */
public final class TypedValue {

	private TypedValue() {
	}

	/**
	 * Parses an OSGi version ("major[.minor[.micro[.qualifier]]]").
	 *
	 * @param version the text form of the version
	 * @return the version
	 * @throws IllegalArgumentException if the text is not a valid version
	 */
	public static Version getVersion(String version) {
		// Malformed text throws instead of giving a default version.
		return Version.parseVersion(version);
	}
}
