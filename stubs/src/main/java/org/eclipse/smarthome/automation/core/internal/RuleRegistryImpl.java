// Stand-in for the Eclipse SmartHome rule engine's rule registry (org.eclipse.smarthome, not served by any
// registry): keeps the rules by UID in memory, tells its listeners of changes and keeps each rule's enabled state
// and status, and posts rule added/updated/removed and status events to the event publishers. It runs no rule and
// follows no trigger.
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
import org.eclipse.smarthome.automation.dto.RuleDTO;
import org.eclipse.smarthome.automation.events.RuleAddedEvent;
import org.eclipse.smarthome.automation.events.RuleRemovedEvent;
import org.eclipse.smarthome.automation.events.RuleStatusInfoEvent;
import org.eclipse.smarthome.automation.events.RuleUpdatedEvent;
import org.eclipse.smarthome.core.events.Event;
import org.eclipse.smarthome.core.events.EventPublisher;
import org.eclipse.smarthome.core.common.registry.RegistryChangeListener;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import com.google.gson.Gson;

/**
 * The rule registry: rules by UID, their enabled state and status (IDLE when enabled, DISABLED when not).
 */
@Component(immediate = true, service = RuleRegistry.class)
public class RuleRegistryImpl implements RuleRegistry {

	private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();
	private final Set<String> disabled = new HashSet<String>();
	private final List<RegistryChangeListener<Rule>> listeners = new CopyOnWriteArrayList<RegistryChangeListener<Rule>>();
	private final List<EventPublisher> publishers = new CopyOnWriteArrayList<EventPublisher>();
	private int lastUID;

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeEventPublisher")
	protected void addEventPublisher(EventPublisher publisher) {
		publishers.add(publisher);
	}

	protected void removeEventPublisher(EventPublisher publisher) {
		publishers.remove(publisher);
	}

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
		post(new Added(rule));
		post(new StatusInfo(rule.getUID(), getStatusInfo(rule.getUID())));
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
		post(new Updated(rule));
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
		post(new Removed(old));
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
	public void setEnabled(String ruleUID, boolean isEnabled) {
		synchronized (this) {
			if (!rules.containsKey(ruleUID)) {
				throw new IllegalArgumentException("There is no rule with UID " + ruleUID);
			}
			if (isEnabled ? !disabled.remove(ruleUID) : !disabled.add(ruleUID)) {
				return;
			}
		}
		post(new StatusInfo(ruleUID, getStatusInfo(ruleUID)));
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

	private void post(RuleEvent event) {
		for (EventPublisher publisher : publishers) {
			publisher.post(event);
		}
	}

	/**
	 * A rule event: topic smarthome/rules/UID/WHAT, the rule (or the status) as JSON payload.
	 */
	private abstract static class RuleEvent implements Event {

		private final String type;
		private final String topic;
		private final String payload;
		private final RuleDTO rule = new RuleDTO();
		private final RuleStatusInfo statusInfo;

		RuleEvent(String type, String what, Rule rule, String ruleUID, RuleStatusInfo statusInfo) {
			this.type = type;
			this.topic = "smarthome/rules/" + ruleUID + "/" + what;
			if (rule != null) {
				this.rule.uid = rule.getUID();
				this.rule.name = rule.getName();
				this.rule.description = rule.getDescription();
				this.rule.tags = rule.getTags();
			} else {
				this.rule.uid = ruleUID;
			}
			this.statusInfo = statusInfo;
			this.payload = new Gson().toJson(rule != null ? this.rule : statusInfo);
		}

		public String getType() {
			return type;
		}

		public String getTopic() {
			return topic;
		}

		public String getPayload() {
			return payload;
		}

		public String getSource() {
			return null;
		}

		public RuleDTO getRule() {
			return rule;
		}

		public String getRuleId() {
			return rule.uid;
		}

		public RuleStatusInfo getStatusInfo() {
			return statusInfo;
		}
	}

	private static class Added extends RuleEvent implements RuleAddedEvent {
		Added(Rule rule) {
			super("RuleAddedEvent", "added", rule, rule.getUID(), null);
		}
	}

	private static class Updated extends RuleEvent implements RuleUpdatedEvent {
		Updated(Rule rule) {
			super("RuleUpdatedEvent", "updated", rule, rule.getUID(), null);
		}
	}

	private static class Removed extends RuleEvent implements RuleRemovedEvent {
		Removed(Rule rule) {
			super("RuleRemovedEvent", "removed", rule, rule.getUID(), null);
		}
	}

	private static class StatusInfo extends RuleEvent implements RuleStatusInfoEvent {
		StatusInfo(String ruleUID, RuleStatusInfo statusInfo) {
			super("RuleStatusInfoEvent", "state", null, ruleUID, statusInfo);
		}
	}
}
