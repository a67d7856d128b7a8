package com.zalnoren.util.pcommands;

import org.osgi.framework.Bundle;

/**
 * Bundle helpers for console commands.
 */
public final class BundleUtils {

	private BundleUtils() {
	}

	/**
	 * @param bundle a bundle, or null
	 * @return the bundle's symbolic name and id, e.g. {@code "org.example.part [12]"}, or
	 *         {@code "N/A"} for null
	 */
	public static String toString(Bundle bundle) {
		if (bundle == null) {
			return "N/A";
		}
		// A bundle without a symbolic name has a null one, which prints as "null [id]".
		return bundle.getSymbolicName() + " [" + bundle.getBundleId() + ']';
	}
}
