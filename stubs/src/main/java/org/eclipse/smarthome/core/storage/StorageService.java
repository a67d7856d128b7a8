// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.core.storage;

/**
 * Hands out the named storages.
 */
public interface StorageService {

	<T> Storage<T> getStorage(String name);

	<T> Storage<T> getStorage(String name, ClassLoader classLoader);
}
