// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.core.storage;

import java.util.Collection;

/**
 * A named key-value store of the storage service.
 */
public interface Storage<T> {

	T put(String key, T value);

	T remove(String key);

	T get(String key);

	Collection<String> getKeys();

	Collection<T> getValues();

	boolean containsKey(String key);
}
