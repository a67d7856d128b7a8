// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.core.common.registry;

import java.util.Collection;

/**
 * A registry of elements known by their keys, telling its listeners of changes.
 */
public interface Registry<E, K> {

	void addRegistryChangeListener(RegistryChangeListener<E> listener);

	void removeRegistryChangeListener(RegistryChangeListener<E> listener);

	Collection<E> getAll();

	E add(E element);

	E update(E element);

	E remove(K key);

	E get(K key);
}
