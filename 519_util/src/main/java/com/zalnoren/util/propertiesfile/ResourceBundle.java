/*
 * Builds a java.util.ResourceBundle from properties files inside an OSGi bundle by merging the
 * base file and its locale variants into one Properties object. Lookups and key listing read only
 * that merged object and have no parent bundle.
 */
package com.zalnoren.util.propertiesfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import org.osgi.framework.Bundle;

/**
 * A resource bundle read from the properties files of an OSGi bundle, such as the bundle
 * localization files {@code OSGI-INF/l10n/bundle_de.properties}.
 */
public class ResourceBundle extends java.util.ResourceBundle {

	private final Properties properties;

	private ResourceBundle(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Reads the properties files {@code baseName.properties}, {@code baseName_lang.properties},
	 * {@code baseName_lang_COUNTRY.properties} ... up to the given locale from a bundle; the more
	 * specific files override the less specific ones. A base name without '/' is taken as a dotted
	 * name whose dots are folders.
	 *
	 * @param baseName the base name, e.g. {@code OSGI-INF/l10n/bundle}
	 * @param locale the locale, e.g. {@code de_AT}; null or empty for the base file only
	 * @param bundle the bundle holding the files
	 * @return the resource bundle, or null if the bundle holds none of the files
	 */
	public static ResourceBundle getBundle(String baseName, String locale, Bundle bundle) {
		// For example "com.x.messages" becomes "com/x/messages", while "OSGI-INF/l10n/bundle" is
		// kept as given.
		String path = baseName.indexOf('/') < 0 ? baseName.replace('.', '/') : baseName;
		Properties properties = new Properties();
		boolean found = load(bundle, path + ".properties", properties);
		if (locale != null && locale.length() > 0) {
			String suffix = "";
			// For locale "de_AT" this loads "_de" and then "_de_AT" after the base file. Each
			// later load overwrites keys of the earlier ones, and found is true if any file
			// loaded.
			for (String part : locale.split("_")) {
				suffix += '_' + part;
				found |= load(bundle, path + suffix + ".properties", properties);
			}
		}
		return found ? new ResourceBundle(properties) : null;
	}

	private static boolean load(Bundle bundle, String name, Properties properties) {
		URL url = bundle.getResource(name);
		if (url == null) {
			return false;
		}
		try {
			InputStream in = url.openStream();
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			// A file that cannot be read counts as absent.
			return false;
		}
	}

	@Override
	protected Object handleGetObject(String key) {
		// A missing key gives null, on which java.util.ResourceBundle.getObject throws
		// MissingResourceException.
		return properties.getProperty(key);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Enumeration<String> getKeys() {
		return Collections.enumeration(properties.stringPropertyNames());
	}
}
