// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.core.events;

/**
 * Posts the rule engine's events.
 */
public interface EventPublisher {

	void post(Event event) throws IllegalArgumentException, IllegalStateException;
}
