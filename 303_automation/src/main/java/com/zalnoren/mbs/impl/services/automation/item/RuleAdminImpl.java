/*
 * Exposes the automation rule registry as a functional item and also acts as an EventPublisher for
 * rule events. Public queries and changes call checkFIPermission, then forward to the rule
 * registry, wrapping each returned Rule in a RuleInfo. activate registers the item, then registers
 * this object as an EventPublisher service, and only then sets isActive; deactivate reverses these
 * steps, clearing isActive first. While active, each posted rule added, removed, updated or status
 * event is reported through operationExecuted with a rule property map, then the event is
 * validated and re-posted through EventAdmin as an OSGi event.
 */
package com.zalnoren.mbs.impl.services.automation.item;

import com.zalnoren.mbs.impl.services.automation.AbstractAdmin;
import com.zalnoren.mbs.services.automation.items.RuleAdmin;
import com.zalnoren.mbs.services.automation.items.RuleInfo;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.RuleRegistry;
import org.eclipse.smarthome.automation.RuleStatusInfo;
import org.eclipse.smarthome.automation.dto.RuleDTOMapper;
import org.eclipse.smarthome.automation.events.RuleAddedEvent;
import org.eclipse.smarthome.automation.events.RuleRemovedEvent;
import org.eclipse.smarthome.automation.events.RuleStatusInfoEvent;
import org.eclipse.smarthome.automation.events.RuleUpdatedEvent;
import org.eclipse.smarthome.core.events.Event;
import org.eclipse.smarthome.core.events.EventPublisher;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link RuleAdmin} Functional Item.
 */
@Component(immediate = true, service = {}, name = "RuleAdmin")
public class RuleAdminImpl extends AbstractAdmin implements RuleAdmin, EventPublisher {

	// Fallback display name, applied by loadData only when the inherited loading leaves name null.
	public static final String NAME = "Automation Rule Admin";

	// Interface names handed to the superclass constructor together with the item identifier.
	private static final List<String> INTERFACES = Arrays.asList(
			RuleAdmin.class.getName(), FunctionalItem.class.getName());

	private final Logger logger = LoggerFactory
			.getLogger(RuleAdminImpl.class.getName());

	private FunctionalItemAdminSpi functionalItemAdminSpi;

	/**
	 * Service, which manages with the rules.
	 */
	private RuleRegistry ruleRegistry;

	/**
	 * Event Admin Service, which is used for posting Events.
	 */
	private EventAdmin eventAdmin;

	// Handle from registering this object as an EventPublisher; kept so deactivate can withdraw
	// exactly that registration.
	private ServiceRegistration<EventPublisher> eventPublisherReg;

	/**
	 * Variable defining if the Implementation is active or not.
	 */
	private boolean isActive;

	/**
	 * Constructor.
	 */
	public RuleAdminImpl() {
		super("automation:rule:admin", INTERFACES);
	}

	@Activate
	protected void activate(BundleContext bc) {
		this.register(bc, this.functionalItemAdminSpi);
		this.registerEventPublisher(bc);
		// Set last so post ignores events until both registrations are done.
		this.isActive = true;
	}

	private void registerEventPublisher(BundleContext bc) {
		// Registers with no service properties, which makes post reachable to anything that looks
		// up an EventPublisher service.
		this.eventPublisherReg = bc.registerService(EventPublisher.class, this, null);
	}

	@Deactivate
	protected void deactivate() {
		// Cleared before withdrawing the registrations so any post arriving during teardown is
		// ignored.
		this.isActive = false;
		this.unregisterEventPublisher();
		this.unregister();
	}

	private void unregisterEventPublisher() {
		// The null check and reset make a second call do nothing.
		if (this.eventPublisherReg != null) {
			this.eventPublisherReg.unregister();
			this.eventPublisherReg = null;
		}
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setRuleRegistry(RuleRegistry ruleRegistry) {
		this.ruleRegistry = ruleRegistry;
	}

	protected void unsetRuleRegistry(RuleRegistry ruleRegistry) {
		this.ruleRegistry = null;
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setFunctionalItemAdminSpi(FunctionalItemAdminSpi functionalItemAdminSpi) {
		this.functionalItemAdminSpi = functionalItemAdminSpi;
	}

	protected void unsetFunctionalItemAdminSpi(FunctionalItemAdminSpi functionalItemAdminSpi) {
		this.functionalItemAdminSpi = null;
	}

	// The field is also read inside postAsOSGiEvent, which checks it for null because
	// unsetEventAdmin clears it.
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unsetEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = null;
	}

	public RuleInfo get(String ruleUID) {
		this.checkFIPermission("get", "EXEC");
		Rule rule = this.ruleRegistry.get(ruleUID);
		// Returns null when no rule has this uid instead of throwing, unlike remove.
		if (rule == null) {
			return null;
		}
		return new RuleInfo(rule);
	}

	public Collection<RuleInfo> getAll() {
		this.checkFIPermission("get", "EXEC");
		return this.convertRulesToRuleInfos(this.ruleRegistry.getAll());
	}

	public RuleStatusInfo getStatusInfo(String ruleUID) {
		if (ruleUID == null) {
			throw new IllegalArgumentException("The UID must not be null.");
		}
		this.checkFIPermission("get", "EXEC");
		return this.ruleRegistry.getStatusInfo(ruleUID);
	}

	// Each uid maps to whatever the registry returns, possibly null for an unknown uid, and
	// repeated uids collapse into one key; for example ("a", "a", "b") gives a map of two entries.
	// A null array yields an immutable empty map.
	public Map<String, RuleStatusInfo> getStatusInfos(String... ruleUIDs) {
		this.checkFIPermission("get", "EXEC");
		if (ruleUIDs != null) {
			HashMap<String, RuleStatusInfo> result = new HashMap<String, RuleStatusInfo>();
			for (String uid : ruleUIDs) {
				result.put(uid, this.ruleRegistry.getStatusInfo(uid));
			}
			return result;
		}
		return Collections.emptyMap();
	}

	public Collection<RuleInfo> getByTags(String... tags) {
		this.checkFIPermission("get", "EXEC");
		// Null tags mean no filtering, so the result matches getAll.
		if (tags != null) {
			return this.convertRulesToRuleInfos(this.ruleRegistry.getByTags(tags));
		}
		return this.convertRulesToRuleInfos(this.ruleRegistry.getAll());
	}

	public void remove(String ruleUID) {
		this.checkFIPermission("remove", "EXEC");
		if (ruleUID == null) {
			throw new IllegalArgumentException("The UID must not be null.");
		}
		final Rule r = this.ruleRegistry.remove(ruleUID);
		// A null return from the registry means no rule had this uid, which is reported as an
		// IllegalArgumentException.
		if (r == null) {
			throw new IllegalArgumentException("There is no rule with such UID: " + ruleUID);
		}
	}

	public void setEnabled(String ruleUID, boolean isEnabled) {
		this.checkFIPermission("enable", "EXEC");
		if (ruleUID == null) {
			throw new IllegalArgumentException("The UID must not be null.");
		}
		this.ruleRegistry.setEnabled(ruleUID, isEnabled);
	}

	public void add(final RuleInfo rule) {
		this.checkFIPermission("add", "EXEC");
		if (rule == null) {
			throw new IllegalArgumentException("The added rule must not be null!");
		}
		// A RuleInfo without a wrapped Rule is not rejected; a new Rule built with a null argument
		// is added in its place.
		this.ruleRegistry.add(rule.getRule() != null ? rule.getRule() : new Rule(null));
	}

	public void update(final RuleInfo rule) {
		this.checkFIPermission("update", "EXEC");
		if (rule == null) {
			throw new IllegalArgumentException("The updated rule must not be null!");
		}
		// Runs the registry update with this class's own permissions rather than the caller's,
		// after the caller has passed checkFIPermission; the IllegalArgumentException thrown
		// inside run propagates out of doPrivileged unchanged.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				Rule ruleUpdated = ruleRegistry.update(rule.getRule());
				if (ruleUpdated == null) {
					throw new IllegalArgumentException("There is no rule with such UID: " + rule.getUID());
				}
				return null;
			}
		});
	}

	/*
	 * EventPublisher implementation
	 */

	@Override
	public void post(Event event) throws IllegalArgumentException, IllegalStateException {
		// Events arriving before activation completes or after deactivation starts are dropped
		// without error.
		if (this.isActive) {
			try {
				// Each rule event carries the rule as data that RuleDTOMapper turns back into a
				// Rule before its properties are extracted; other event types skip the report and
				// go straight to validation.
				if (event instanceof RuleAddedEvent) {
					this.postRuleAddedEvent(RuleDTOMapper.map(((RuleAddedEvent) event).getRule()));
				} else if (event instanceof RuleRemovedEvent) {
					this.postRuleRemovedEvent(RuleDTOMapper.map(((RuleRemovedEvent) event).getRule()));
				} else if (event instanceof RuleUpdatedEvent) {
					this.postRuleUpdatedEvent(RuleDTOMapper.map(((RuleUpdatedEvent) event).getRule()));
				} else if (event instanceof RuleStatusInfoEvent) {
					String ruleID = ((RuleStatusInfoEvent) event).getRuleId();
					this.postRuleStatusInfoEvent(((RuleStatusInfoEvent) event).getStatusInfo(), ruleID);
				}
				// Validation runs after the property report, so an event without type or topic
				// still produces the operationExecuted call before validate throws; a null event
				// matches no branch and is rejected here.
				this.validate(event);
				this.postAsOSGiEvent(event);
			} catch (IllegalStateException e) {
				logger.debug(e.getLocalizedMessage(), e);
			}
		}
	}

	// Keeps whatever name the superclass loaded and falls back to NAME only when none was set.
	@Override
	protected void loadData() {
		super.loadData();
		if (this.name == null) {
			this.name = NAME;
		}
	}

	/*
	 * Util methods
	 */

	/**
	 * Posts the {@link RuleAddedEvent}.
	 * 
	 * @param rule
	 *            the rule.
	 */
	private void postRuleAddedEvent(Rule rule) {
		Map<String, Object> properties = getRuleProperties(rule);
		operationExecuted("add", null, properties);
	}

	/**
	 * Posts the {@link RuleRemovedEvent}.
	 * 
	 * @param rule
	 *            the rule.
	 */
	private void postRuleRemovedEvent(Rule rule) {
		Map<String, Object> properties = getRuleProperties(rule);
		operationExecuted("remove", null, properties);
	}

	/**
	 * Posts the {@link RuleUpdatedEvent} .
	 * 
	 * @param rule
	 *            the rule.
	 */
	private void postRuleUpdatedEvent(Rule rule) {
		Map<String, Object> properties = getRuleProperties(rule);
		operationExecuted("update", null, properties);
	}

	/**
	 * Posts the {@link RuleStatusInfoEvent}.
	 * 
	 * @param statusInfo
	 *            the status info
	 * @param ruleUID
	 *            the rule UID.
	 */
	private void postRuleStatusInfoEvent(RuleStatusInfo statusInfo, String ruleUID) {
		// Status and detail are stored by enum name, so receivers get plain strings; the
		// description is added only when present.
		HashMap<String, Object> properties = new HashMap<String, Object>(11);
		properties.put("rule.uid", ruleUID);
		properties.put("rule.status", statusInfo.getStatus().name());
		properties.put("rule.status.details", statusInfo.getStatusDetail().name());

		Object value = statusInfo.getDescription();
		if (value != null) {
			properties.put("rule.status.description", value);
		}
		operationExecuted("statusChanged", null, properties);
	}

	private static Map<String, Object> getRuleProperties(Rule r) {
		// The uid is always put, while name, tags and description are put only when non-null, so
		// consumers must treat them as optional.
		HashMap<String, Object> properties = new HashMap<String, Object>(11);
		properties.put("rule.uid", r.getUID());

		Object value = r.getName();
		if (value != null) {
			properties.put("rule.name", value);
		}
		value = r.getTags();
		if (value != null) {
			properties.put("rule.tags", value);
		}
		value = r.getDescription();
		if (value != null) {
			properties.put("rule.description", value);
		}
		return properties;
	}

	private static void validate(Event event) throws IllegalArgumentException {
		// Shared template whose %s is filled with type or topic to build the specific message.
		String errorMsg = "The %s of the 'event' argument must not be null or empty.";
		if (event == null) {
			throw new IllegalArgumentException("Argument 'event' must not be null.");
		}
		if (event.getType() == null || event.getType().isEmpty()) {
			throw new IllegalArgumentException(String.format(errorMsg, "type"));
		}
		if (event.getTopic() == null || event.getTopic().isEmpty()) {
			throw new IllegalArgumentException(String.format(errorMsg, "topic"));
		}
	}

	/**
	 * Posts as OSGi event the provided {@link Event}.
	 * 
	 * @param event
	 *            the {@link Event}
	 */
	private void postAsOSGiEvent(Event event) {
		// Hashtable rejects null values, which is why source is put only when present; type and
		// topic have already passed validate.
		final Dictionary<String, Object> properties = new Hashtable<String, Object>(3);
		properties.put("type", event.getType());
		properties.put("payload", event.getPayload());
		properties.put("topic", event.getTopic());
		if (event.getSource() != null) {
			properties.put("source", event.getSource());
		}
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				if (eventAdmin != null) {
					// Every event is re-posted under the single OSGi topic smarthome, with the
					// original topic kept as a property; EventAdmin's postEvent delivers
					// asynchronously, and a null eventAdmin makes the call do nothing.
					eventAdmin.postEvent(new org.osgi.service.event.Event("smarthome", properties));
				}
				return null;
			}
		});
	}

	public void run(String ruleUID) {
		this.checkFIPermission("run", "EXEC");
		if (ruleUID == null) {
			throw new IllegalArgumentException("The UID must not be null.");
		}
		// Hands the uid straight to the registry's runNow after the permission and null checks; no
		// return value is inspected here.
		this.ruleRegistry.runNow(ruleUID);
	}

	/**
	 * Converts Collection of Rules to Collection of RuleInfos.
	 * 
	 * @param rules
	 *            - Collection of Rules
	 * @return Collection with RuleInfos
	 */
	public Collection<RuleInfo> convertRulesToRuleInfos(Collection<Rule> rules) {
		// Builds a new list in the registry collection's iteration order; an empty collection
		// yields an empty list.
		List<RuleInfo> result = new ArrayList<RuleInfo>();
		for (Rule rule : rules) {
			result.add(new RuleInfo(rule));
		}
		return result;
	}
}
