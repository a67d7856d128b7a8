// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * A module that starts a rule when its handler reports an event.
 */
public class Trigger extends Module {

	public Trigger(String id, String typeUID, Configuration configuration) {
		super(id, typeUID, configuration);
	}
}
