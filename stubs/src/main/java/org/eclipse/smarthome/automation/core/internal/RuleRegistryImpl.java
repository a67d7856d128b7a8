// Stand-in for the Eclipse SmartHome rule engine's rule registry (org.eclipse.smarthome, not served by any
// registry): keeps the rules by UID in memory, tells its listeners of changes and keeps each rule's enabled state
// and status, and posts rule added/updated/removed and status events to the event publishers. It runs each enabled
// rule through the handlers of the registered ModuleHandlerFactory services: when a trigger fires, the conditions are
// checked and the actions run, in the trigger's thread.
package org.eclipse.smarthome.automation.core.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Module;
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
import org.eclipse.smarthome.automation.handler.ActionHandler;
import org.eclipse.smarthome.automation.handler.ConditionHandler;
import org.eclipse.smarthome.automation.handler.ModuleHandler;
import org.eclipse.smarthome.automation.handler.ModuleHandlerFactory;
import org.eclipse.smarthome.automation.handler.TriggerHandler;
import org.eclipse.smarthome.core.events.Event;
import org.eclipse.smarthome.core.events.EventPublisher;
import org.eclipse.smarthome.core.common.registry.RegistryChangeListener;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;

/**
 * The rule registry: rules by UID, their enabled state and status (IDLE when enabled, DISABLED when not).
 */
@Component(immediate = true, service = RuleRegistry.class)
public class RuleRegistryImpl implements RuleRegistry {

	/**
	 * Rules and their enabled state are kept only in memory here; the real registry keeps rules in
	 * the managed provider's storage, and the real engine also stores which rules are disabled.
	 */
	private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();
	private final Set<String> disabled = new HashSet<String>();
	private final List<RegistryChangeListener<Rule>> listeners = new CopyOnWriteArrayList<RegistryChangeListener<Rule>>();
	private final List<EventPublisher> publishers = new CopyOnWriteArrayList<EventPublisher>();
	private int lastUID;

	private static final Logger LOGGER = LoggerFactory.getLogger(RuleRegistryImpl.class);
	private final List<ModuleHandlerFactory> factories = new CopyOnWriteArrayList<ModuleHandlerFactory>();
	/** The handlers of each running rule, by module (triggers, conditions, actions in order). */
	private final Map<String, Map<Module, ModuleHandler>> running = new ConcurrentHashMap<String, Map<Module, ModuleHandler>>();
	/** Rules are started and stopped one at a time. */
	private final Object engine = new Object();

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeEventPublisher")
	protected void addEventPublisher(EventPublisher publisher) {
		publishers.add(publisher);
	}

	protected void removeEventPublisher(EventPublisher publisher) {
		publishers.remove(publisher);
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeModuleHandlerFactory")
	protected void addModuleHandlerFactory(ModuleHandlerFactory factory) {
		factories.add(factory);
		for (Rule rule : getAll()) {
			start(rule);
		}
	}

	protected void removeModuleHandlerFactory(ModuleHandlerFactory factory) {
		synchronized (engine) {
			for (Map.Entry<String, Map<Module, ModuleHandler>> rule : running.entrySet()) {
				for (Module module : rule.getValue().keySet()) {
					if (factory.getTypes().contains(module.getTypeUID())) {
						stop(rule.getKey());
						break;
					}
				}
			}
			factories.remove(factory);
		}
		for (Rule rule : getAll()) {
			start(rule);
		}
	}

	private ModuleHandlerFactory factory(String type) {
		for (ModuleHandlerFactory factory : factories) {
			if (factory.getTypes().contains(type)) {
				return factory;
			}
		}
		return null;
	}

	/** Starts the rule if it is enabled, not running, and each of its modules' types has a handler. */
	private void start(Rule rule) {
		final String uid = rule.getUID();
		synchronized (engine) {
			if (running.containsKey(uid) || !Boolean.TRUE.equals(isEnabled(uid))) {
				return;
			}
			List<Module> modules = new ArrayList<Module>(rule.getTriggers());
			modules.addAll(rule.getConditions());
			modules.addAll(rule.getActions());
			Map<Module, ModuleHandler> handlers = new LinkedHashMap<Module, ModuleHandler>();
			try {
				for (Module module : modules) {
					ModuleHandlerFactory factory = factory(module.getTypeUID());
					ModuleHandler handler = factory == null ? null : factory.getHandler(module, uid);
					if (handler == null) {
						break;
					}
					handlers.put(module, handler);
				}
			} catch (RuntimeException e) {
				LOGGER.warn("The rule {} cannot start", uid, e);
			}
			running.put(uid, handlers);
			if (handlers.size() < modules.size()) {
				stop(uid);
				return;
			}
			for (Map.Entry<Module, ModuleHandler> handler : handlers.entrySet()) {
				if (handler.getValue() instanceof TriggerHandler) {
					((TriggerHandler) handler.getValue()).setRuleEngineCallback((trigger, outputs) -> run(uid, trigger.getId(), outputs));
				}
			}
		}
	}

	private void stop(String uid) {
		synchronized (engine) {
			Map<Module, ModuleHandler> handlers = running.remove(uid);
			for (Map.Entry<Module, ModuleHandler> handler : handlers == null ? new HashSet<Map.Entry<Module, ModuleHandler>>()
					: handlers.entrySet()) {
				ModuleHandlerFactory factory = factory(handler.getKey().getTypeUID());
				if (factory != null) {
					factory.ungetHandler(handler.getKey(), uid, handler.getValue());
				}
			}
		}
	}

	/**
	 * Runs the rule: its conditions (unless run now, without a trigger) get their inputs from the trigger's outputs,
	 * and its actions run in turn, each getting its inputs from the outputs of the trigger and of the actions before.
	 */
	private void run(String uid, String triggerId, Map<String, ?> outputs) {
		Map<Module, ModuleHandler> handlers = running.get(uid);
		if (handlers == null) {
			return;
		}
		Map<String, Object> context = new HashMap<String, Object>();
		for (Map.Entry<String, ?> output : outputs == null ? new HashMap<String, Object>().entrySet() : outputs.entrySet()) {
			context.put(triggerId + "." + output.getKey(), output.getValue());
		}
		synchronized (handlers) {
			for (Map.Entry<Module, ModuleHandler> handler : handlers.entrySet()) {
				if (handler.getKey() instanceof Condition && triggerId != null && !((ConditionHandler) handler.getValue())
						.isSatisfied(inputs(((Condition) handler.getKey()).getInputs(), context))) {
					return;
				} else if (handler.getKey() instanceof Action) {
					Map<String, Object> results = ((ActionHandler) handler.getValue())
							.execute(inputs(((Action) handler.getKey()).getInputs(), context));
					for (Map.Entry<String, Object> result : results == null ? new HashMap<String, Object>().entrySet()
							: results.entrySet()) {
						context.put(handler.getKey().getId() + "." + result.getKey(), result.getValue());
					}
				}
			}
		}
	}

	/** The module's inputs: each input's connection (moduleId.outputName) looked up in the outputs so far. */
	private static Map<String, Object> inputs(Map<String, String> connections, Map<String, Object> context) {
		Map<String, Object> inputs = new HashMap<String, Object>();
		for (Map.Entry<String, String> connection : connections.entrySet()) {
			inputs.put(connection.getKey(), context.get(connection.getValue()));
		}
		return inputs;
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
		start(rule);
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
		stop(rule.getUID());
		start(rule);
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
		stop(ruleUID);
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
		// Status events are posted only on add and on a change of the enabled state here; the real
		// engine also posts one at each status change, such as to RUNNING and back.
		post(new StatusInfo(ruleUID, getStatusInfo(ruleUID)));
		if (isEnabled) {
			start(get(ruleUID));
		} else {
			stop(ruleUID);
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
		// This gives only DISABLED or IDLE, even for an enabled rule that could not start or whose
		// actions are running; the real engine reports UNINITIALIZED and RUNNING for those.
		return disabled.contains(ruleUID) ? RuleStatus.DISABLED : RuleStatus.IDLE;
	}

	@Override
	public RuleStatusInfo getStatusInfo(String ruleUID) {
		RuleStatus status = getStatus(ruleUID);
		// The detail is always NONE and the description null here; the real engine gives a detail,
		// such as a missing handler, with a text.
		return status == null ? null : new RuleStatusInfo(status, RuleStatusDetail.NONE, null);
	}

	/**
	 * Runs the actions of the running rule now, without its conditions.
	 */
	@Override
	public void runNow(String ruleUID) {
		run(ruleUID, null, null);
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
			// The payload carries only the UID, name, description and tags; the real rule events
			// carry the whole rule, with its triggers, conditions, actions and configuration.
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
