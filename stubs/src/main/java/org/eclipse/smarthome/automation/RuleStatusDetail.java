// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation;

/**
 * The detail of a rule's status.
 */
public enum RuleStatusDetail {
	NONE
}
