// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.core.common.registry;

/**
 * A provider whose elements can be added, updated and removed.
 */
public interface ManagedProvider<E, K> extends Provider<E> {

	void add(E element);

	E update(E element);

	E remove(K key);

	E get(K key);
}
