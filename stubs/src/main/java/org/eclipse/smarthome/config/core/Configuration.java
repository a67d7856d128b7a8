// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.config.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The configuration of a rule or module: a map of named values.
 */
public class Configuration {

	private final Map<String, Object> properties;

	public Configuration() {
		this(null);
	}

	/**
	 * @param properties the initial values (copied; null gives an empty configuration)
	 */
	public Configuration(Map<String, ?> properties) {
		this.properties = properties != null ? new HashMap<String, Object>(properties) : new HashMap<String, Object>();
	}

	public Object get(String key) {
		synchronized (properties) {
			return properties.get(key);
		}
	}

	public Object put(String key, Object value) {
		synchronized (properties) {
			return properties.put(key, value);
		}
	}

	public Object remove(Object key) {
		synchronized (properties) {
			return properties.remove(key);
		}
	}

	public boolean containsKey(String key) {
		synchronized (properties) {
			return properties.containsKey(key);
		}
	}

	public Set<String> keySet() {
		synchronized (properties) {
			return properties.keySet();
		}
	}

	public Collection<Object> values() {
		synchronized (properties) {
			return properties.values();
		}
	}

	/**
	 * @return the values, as a live map
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Replaces all values by the given ones.
	 */
	public void setProperties(Map<String, Object> properties) {
		synchronized (this.properties) {
			this.properties.clear();
			if (properties != null) {
				this.properties.putAll(properties);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Configuration && properties.equals(((Configuration) obj).properties);
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}

	@Override
	public String toString() {
		return "Configuration" + properties;
	}
}
