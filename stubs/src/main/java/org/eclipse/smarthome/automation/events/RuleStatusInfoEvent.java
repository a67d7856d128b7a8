// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.events;

import org.eclipse.smarthome.automation.RuleStatusInfo;

/**
 * Event of a rule's status change.
 */
public interface RuleStatusInfoEvent extends org.eclipse.smarthome.core.events.Event {

	/**
	 * An interface in this stub; the library's RuleStatusInfoEvent is a class.
	 */
	String getRuleId();

	RuleStatusInfo getStatusInfo();
}
