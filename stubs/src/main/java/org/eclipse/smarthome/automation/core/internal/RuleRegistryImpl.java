// Stand-in for the Eclipse SmartHome rule engine's rule registry (org.eclipse.smarthome, not served by any
// registry): keeps the rules by UID in memory, tells its listeners of changes and keeps each rule's enabled state
// and status. It runs no rule and follows no trigger.
package org.eclipse.smarthome.automation.core.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.RuleRegistry;
import org.eclipse.smarthome.automation.RuleStatus;
import org.eclipse.smarthome.automation.RuleStatusDetail;
import org.eclipse.smarthome.automation.RuleStatusInfo;
import org.eclipse.smarthome.core.common.registry.RegistryChangeListener;
import org.osgi.service.component.annotations.Component;

/**
 * The rule registry: rules by UID, their enabled state and status (IDLE when enabled, DISABLED when not).
 */
@Component(immediate = true, service = RuleRegistry.class)
public class RuleRegistryImpl implements RuleRegistry {

	private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();
	private final Set<String> disabled = new HashSet<String>();
	private final List<RegistryChangeListener<Rule>> listeners = new CopyOnWriteArrayList<RegistryChangeListener<Rule>>();
	private int lastUID;

	@Override
	public void addRegistryChangeListener(RegistryChangeListener<Rule> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeRegistryChangeListener(RegistryChangeListener<Rule> listener) {
		listeners.remove(listener);
	}

	@Override
	public Rule add(Rule rule) {
		synchronized (this) {
			if (rule.getUID() == null) {
				String uid;
				do {
					uid = "rule_" + ++lastUID;
				} while (rules.containsKey(uid));
				Rule named = new Rule(uid, rule.getTriggers(), rule.getConditions(), rule.getActions(),
						rule.getConfigurationDescriptions(), rule.getConfiguration(), rule.getTemplateUID(),
						rule.getVisibility());
				named.setName(rule.getName());
				named.setDescription(rule.getDescription());
				named.setTags(rule.getTags());
				rule = named;
			} else if (rules.containsKey(rule.getUID())) {
				throw new IllegalArgumentException("There is already a rule with UID " + rule.getUID());
			}
			rules.put(rule.getUID(), rule);
		}
		for (RegistryChangeListener<Rule> listener : listeners) {
			listener.added(rule);
		}
		return rule;
	}

	@Override
	public Rule update(Rule rule) {
		Rule old;
		synchronized (this) {
			old = rules.get(rule.getUID());
			if (old == null) {
				return null;
			}
			rules.put(rule.getUID(), rule);
		}
		for (RegistryChangeListener<Rule> listener : listeners) {
			listener.updated(old, rule);
		}
		return old;
	}

	@Override
	public Rule remove(String ruleUID) {
		Rule old;
		synchronized (this) {
			old = rules.remove(ruleUID);
			if (old == null) {
				return null;
			}
			disabled.remove(ruleUID);
		}
		for (RegistryChangeListener<Rule> listener : listeners) {
			listener.removed(old);
		}
		return old;
	}

	@Override
	public synchronized Rule get(String ruleUID) {
		return rules.get(ruleUID);
	}

	@Override
	public synchronized Collection<Rule> getAll() {
		return new ArrayList<Rule>(rules.values());
	}

	@Override
	public synchronized Collection<Rule> getByTags(String... tags) {
		List<Rule> result = new ArrayList<Rule>();
		for (Rule rule : rules.values()) {
			if (rule.getTags().containsAll(Arrays.asList(tags))) {
				result.add(rule);
			}
		}
		return result;
	}

	@Override
	public synchronized void setEnabled(String ruleUID, boolean isEnabled) {
		if (!rules.containsKey(ruleUID)) {
			throw new IllegalArgumentException("There is no rule with UID " + ruleUID);
		}
		if (isEnabled) {
			disabled.remove(ruleUID);
		} else {
			disabled.add(ruleUID);
		}
	}

	@Override
	public synchronized Boolean isEnabled(String ruleUID) {
		return rules.containsKey(ruleUID) ? Boolean.valueOf(!disabled.contains(ruleUID)) : null;
	}

	@Override
	public synchronized RuleStatus getStatus(String ruleUID) {
		if (!rules.containsKey(ruleUID)) {
			return null;
		}
		return disabled.contains(ruleUID) ? RuleStatus.DISABLED : RuleStatus.IDLE;
	}

	@Override
	public RuleStatusInfo getStatusInfo(String ruleUID) {
		RuleStatus status = getStatus(ruleUID);
		return status == null ? null : new RuleStatusInfo(status, RuleStatusDetail.NONE, null);
	}

	/**
	 * The stand-in runs no rule: nothing happens.
	 */
	@Override
	public void runNow(String ruleUID) {
	}
}
