// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation;

import java.util.Collection;

import org.eclipse.smarthome.core.common.registry.Registry;

/**
 * Service of the rule engine that keeps the rules by UID, runs them, and enables or disables them.
 */
public interface RuleRegistry extends Registry<Rule, String> {

	/**
	 * Adds a rule; a rule without UID gets one.
	 *
	 * @return the rule as added
	 * @throws IllegalArgumentException when a rule with this UID exists already
	 */
	Rule add(Rule rule);

	/**
	 * Replaces the rule of the same UID.
	 *
	 * @return the old rule, or null when there was none
	 */
	Rule update(Rule rule);

	/**
	 * @return the removed rule, or null when there was none
	 */
	Rule remove(String ruleUID);

	/**
	 * @return the rule, or null when there is none
	 */
	Rule get(String ruleUID);

	Collection<Rule> getAll();

	/**
	 * @return the rules that carry all the given tags
	 */
	Collection<Rule> getByTags(String... tags);

	void setEnabled(String ruleUID, boolean isEnabled);

	/**
	 * @return whether the rule is enabled, or null when there is no such rule
	 */
	Boolean isEnabled(String ruleUID);

	/**
	 * @return the status, or null when there is no such rule
	 */
	RuleStatus getStatus(String ruleUID);

	/**
	 * @return the status with its detail, or null when there is no such rule
	 */
	RuleStatusInfo getStatusInfo(String ruleUID);

	/**
	 * Runs the rule's actions now, without its triggers and conditions.
	 */
	void runNow(String ruleUID);
}
