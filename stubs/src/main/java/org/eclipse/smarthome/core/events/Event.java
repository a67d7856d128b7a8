// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.core.events;

/**
 * An event of the rule engine: its type, topic, payload and source.
 */
public interface Event {

	String getType();

	String getTopic();

	String getPayload();

	String getSource();
}
