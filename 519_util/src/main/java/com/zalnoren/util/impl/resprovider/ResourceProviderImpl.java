/*
 * Holds one Properties table per resource type, parsed from the text given to setResources, and
 * answers lookups by trying each requested type and locale in turn. Lookups and updates are
 * synchronized on the instance; the default locale is volatile and read without the lock. typeInfo
 * records, per type, the id of this component's bundle, read from the BundleContext at activation.
 */
package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.resprovider.DefaultResourceProvider;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * The resource provider: resources are set per type as the text of a properties file (name=value, a
 * localized type as TYPE_LOCALE, e.g. "texts_de"); the types are looked up in the order they were set,
 * the values formatted with the arguments (MessageFormat), the URLs read from the values. A numeric ID
 * is looked up as its decimal name.
 */
@Component(service = ResourceProvider.class)
public class ResourceProviderImpl extends DefaultResourceProvider {

	private final Map<String, Properties> resources = new LinkedHashMap<String, Properties>();
	private final Map<String, Long> typeInfo = new LinkedHashMap<String, Long>();
	private volatile Locale locale = Locale.getDefault();
	private long bundleId;

	@Activate
	void activate(BundleContext bc) {
		bundleId = bc.getBundle().getBundleId();
	}

	protected synchronized Object getObject(boolean isURL, String[] resourcesTypes, String resourceName, int resourceID,
			Locale[] locales, Object[] arguments) {
		// Without a name the decimal ID is the key, so ID 42 is looked up as "42".
		final String name = resourceName != null ? resourceName : Integer.toString(resourceID);
		// Null locales mean the locale from setLocale, or the JVM default.
		final Locale[] wanted = locales != null ? locales : new Locale[] { locale };
		// Types are the outer loop, so a value in an earlier type, in any locale, wins over a
		// value in a later type.
		for (int i = 0; resourcesTypes != null && i < resourcesTypes.length; i++) {
			for (final Locale l : wanted) {
				final String value = value(resourcesTypes[i], name, l);
				if (value != null) {
					try {
						// Without arguments the raw value is returned, so MessageFormat quoting
						// rules apply only when arguments are given.
						return isURL ? new URL(value) : arguments == null ? value : MessageFormat.format(value, arguments);
					} catch (MalformedURLException e) {
						// A value that is not a valid URL ends the search with null instead of
						// trying further types.
						return null;
					}
				}
			}
		}
		return null;
	}

	private String value(String type, String name, Locale l) {
		// For locale de_DE and type texts this tries "texts_de_DE", then "texts_de", then "texts".
		for (final String key : new String[] { type + '_' + l, type + '_' + l.getLanguage(), type }) {
			final Properties props = resources.get(key);
			if (props != null && props.getProperty(name) != null) {
				return props.getProperty(name);
			}
		}
		return null;
	}

	public Object getResource(String resourceType, String resourceName, Locale locale, Object[] arguments) {
		return getString(new String[] { resourceType }, resourceName, locale, arguments);
	}

	protected synchronized String[] doGetTypes() {
		return resources.keySet().toArray(new String[resources.size()]);
	}

	public void setLocale(Locale locale) {
		this.locale = locale != null ? locale : Locale.getDefault();
	}

	/**
	 * Replacing a type keeps its place in the lookup order, since LinkedHashMap keeps the
	 * insertion order of an existing key.
	 */
	public synchronized void setResources(String resourceType, String resources) {
		final Properties props = new Properties();
		try {
			props.load(new StringReader(resources));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		this.resources.put(resourceType, props);
		typeInfo.put(resourceType, bundleId);
	}

	public synchronized void removeResources(String resourceType) {
		resources.remove(resourceType);
		typeInfo.remove(resourceType);
	}

	public synchronized Map<String, Long> getTypeInfo() {
		// A copy, so later changes to the types do not show in the returned map.
		return new LinkedHashMap<String, Long>(typeInfo);
	}
}
