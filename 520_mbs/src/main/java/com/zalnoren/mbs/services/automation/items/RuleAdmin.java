package com.zalnoren.mbs.services.automation.items;

import java.util.Collection;
import java.util.Map;

import org.eclipse.smarthome.automation.RuleStatusInfo;

/**
 * Administration of the automation rules (a functional item over the rule registry).
 */
public interface RuleAdmin {

	/** The rule of this UID, or null if there is none. */
	RuleInfo get(String ruleUID);

	Collection<RuleInfo> getAll();

	RuleStatusInfo getStatusInfo(String ruleUID);

	Map<String, RuleStatusInfo> getStatusInfos(String... ruleUIDs);

	/** The rules carrying these tags (all rules for null). */
	Collection<RuleInfo> getByTags(String... tags);

	void remove(String ruleUID);

	void setEnabled(String ruleUID, boolean isEnabled);

	void add(RuleInfo rule);

	/** Replaces the stored rule of the same UID with this one. */
	void update(RuleInfo rule);

	/** Runs the rule's actions now. */
	void run(String ruleUID);
}
