// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.events;

import org.eclipse.smarthome.automation.dto.RuleDTO;

/**
 * Event of a rule added to the rule registry; carries the rule as a DTO.
 */
public interface RuleAddedEvent extends org.eclipse.smarthome.core.events.Event {

	/**
	 * An interface in this stub; the library's RuleAddedEvent is a class.
	 */
	RuleDTO getRule();
}
