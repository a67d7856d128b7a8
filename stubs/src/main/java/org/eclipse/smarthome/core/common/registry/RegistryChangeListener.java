// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.core.common.registry;

/**
 * Told when an element of a registry is added, removed or updated.
 */
public interface RegistryChangeListener<E> {

	void added(E element);

	void removed(E element);

	void updated(E oldElement, E element);
}
