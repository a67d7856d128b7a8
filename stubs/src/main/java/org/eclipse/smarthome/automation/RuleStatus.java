// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation;

/**
 * The state of a rule in the rule engine.
 */
public enum RuleStatus {
	/** The rule is disabled: its triggers are not followed. */
	DISABLED,
	/** The rule is enabled but a handler of one of its modules is missing. */
	UNINITIALIZED,
	/** The rule is enabled and waits for its triggers. */
	IDLE,
	/** The rule's actions are running. */
	RUNNING
}
