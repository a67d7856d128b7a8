// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.core.common.registry;

import java.util.Collection;

/**
 * A source of elements for a registry.
 */
public interface Provider<E> {

	Collection<E> getAll();
}
