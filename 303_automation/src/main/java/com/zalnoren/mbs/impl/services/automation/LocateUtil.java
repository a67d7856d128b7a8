package com.zalnoren.mbs.impl.services.automation;

import java.util.Locale;

/**
 * Turns the text form of a locale ("en", "en_US", "de-DE") into the locale the automation registries take.
 */
public class LocateUtil {

	public static Locale buildLocale(String language) {
		if (language == null) {
			return null;
		}
		// A limit of 3 keeps the rest in the variant: "en_US_POSIX_x" gives "en", "US", "POSIX_x".
		String[] parts = language.split("[_-]", 3);
		if (parts.length == 1) {
			return new Locale(parts[0]);
		}
		if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}
}
