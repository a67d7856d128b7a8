package com.zalnoren.mbs.services.automation.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Operation;

import java.util.Collection;
import java.util.Map;

import org.eclipse.smarthome.automation.RuleStatusInfo;

/**
 * Administration of the automation rules (a functional item over the rule registry).
 */
@Item
public interface RuleAdmin extends FunctionalItem {

	/** The rule of this UID, or null if there is none. */
	@Operation
	RuleInfo get(String ruleUID);

	@Operation
	Collection<RuleInfo> getAll();

	@Operation
	RuleStatusInfo getStatusInfo(String ruleUID);

	/**
	 * One status for each requested UID, keyed by that UID.
	 */
	@Operation
	Map<String, RuleStatusInfo> getStatusInfos(String... ruleUIDs);

	/** The rules carrying these tags (all rules for null). */
	@Operation
	Collection<RuleInfo> getByTags(String... tags);

	@Operation
	void remove(String ruleUID);

	/**
	 * Turns the rule on or off by UID. The rule stays stored either way.
	 */
	@Operation
	void setEnabled(String ruleUID, boolean isEnabled);

	/**
	 * Takes the whole RuleInfo. The rule is identified by getUID of the wrapped rule.
	 */
	@Operation
	void add(RuleInfo rule);

	/** Replaces the stored rule of the same UID with this one. */
	@Operation
	void update(RuleInfo rule);

	/** Runs the rule's actions now. */
	@Operation
	void run(String ruleUID);
}
