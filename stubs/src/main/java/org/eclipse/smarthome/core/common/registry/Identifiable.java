// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.core.common.registry;

/**
 * An element known by a unique key.
 */
public interface Identifiable<K> {

	K getUID();
}
