package com.welvera.domovea.automation.sequence.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvera.domovea.automation.commons.action.Action;
import com.welvera.domovea.automation.commons.condition.Condition;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.services.ActionWrapper;
import com.welvera.domovea.automation.commons.services.ConditionWrapper;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;
import com.welvera.domovea.automation.commons.services.impl.AbstractAutomatism;
import com.welvera.domovea.automation.commons.trigger.Trigger;
import com.welvera.domovea.automation.sequence.Sequence;
import com.welvera.domovea.automation.sequence.enums.SequenceStatus;
import com.welvera.domovea.automation.sequence.services.SequenceAdmin;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.smarthome.automation.RuleStatus;
import org.joda.time.DateTime;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class SequenceImpl extends AbstractAutomatism implements Sequence, EventHandler {

	/**
	 * Minimum number of threads for validation or status check : 0
	 */
	private static final int MINIMUM_POOL_SIZE = 0;

	/**
	 * Maximum number of threads for validation or status check : 1
	 */
	private static final int MAXIMUM_POOL_SIZE = 1;

	/**
	 * Pool thread timeout for validation : 60 seconds
	 */
	private static final long KEEP_ALIVE_TIME_VALIDATION = 60;
	/**
	 * Pool thread timeout for status check: 600 seconds
	 */
	private static final long KEEP_ALIVE_TIME_STATUS = 600;

	/**
	 * Thread pool for status checks
	 */
	private static ExecutorService threadPoolStatus = new ThreadPoolExecutor(
			MINIMUM_POOL_SIZE,
			MAXIMUM_POOL_SIZE,
			KEEP_ALIVE_TIME_STATUS,
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(),
			new ThreadFactoryBuilder().setNameFormat(
					"Thread for Sequence Status - %d").build());
	/**
	 * Thread pool for validations
	 */

	private static ExecutorService threadPoolValidation = new ThreadPoolExecutor(
			MINIMUM_POOL_SIZE,
			MAXIMUM_POOL_SIZE,
			KEEP_ALIVE_TIME_VALIDATION,
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(),
			new ThreadFactoryBuilder().
			setNameFormat("Thread for Sequence Validation - %d").build());

	private static final int LEVEL_NESTING_BY_DEFAULT = 1;

	/**
	 * The value of the property of the event indicating that a sequence (Rule)
	 * is running.
	 */
	static final String DEFAULT_VALUE_RULE_STATUS_RUNNING = RuleStatus.RUNNING
			.toString();

	private ServiceRegistration<?> serviceRegistrationStatus;

	private ServiceRegistration<?> serviceRegistrationValidation;

	/**
	 * Indicate the trigger, condition and/or action to check for validation of
	 * sequence
	 */
	private Map<Category, List<String>> uidsToVerifyForValidation = new EnumMap<>(
			Category.class);

	@PropertyOption(name = "automationType", isPersistable = true, isRegistrationProperty = true)
	protected String automationType;

	/**
	 * Triggers of the sequence.
	 */
	@PropertyOption(name = "triggers", isPersistable = true)
	private Collection<TriggerDescriptor> triggers;

	/**
	 * Conditions of the sequence.
	 */
	@PropertyOption(name = "conditions", isPersistable = true)
	private Collection<ConditionDescriptor> conditions;

	/**
	 * Actions of the sequence.
	 */
	@PropertyOption(name = "actions", isPersistable = true)
	private Collection<ActionDescriptor> actions;

	/**
	 * Unique identifiers of the rules backing this sequence. The first one is
	 * the rule that is played, enabled and disabled.
	 */
	@PropertyOption(name = "rules", isPersistable = true)
	private List<String> rules;

	@PropertyOption(name = "functionalItemType", isPersistable = false, isRegistrationProperty = true)
	private static final String FUNCTIONAL_ITEM_TYPE = FunctionalItemTypeEnum.AUTOMATION
			.toString();

	/**
	 * See {@link #getStatus()}
	 */
	private SequenceStatus status;

	/**
	 * See {@link #getIsValid()}
	 */
	private Boolean isValid;

	/**
	 * @param uid
	 *            The unique identifier.
	 * @param properties
	 *            properties configuration
	 * @param admin
	 *            The executor for this Sequence.
	 */
	public SequenceImpl(final String uid, final Map<String, ?> properties,
			final SequenceAdmin admin) {
		super(uid, (Map) properties, (ExtendedFunctionalItemFactory) admin);
		isVisible = true;
	}

	@Override
	protected void registerCallback() {
		super.registerCallback();
		// The status handler can only be registered once the bundle context exists, so this runs
		// after the parent registration.
		updateServiceRegistrationStatus();
	}

	@Override
	public Collection<TriggerDescriptor> getTriggers() {
		// The getters return copies, or null when the value is unset, so callers cannot change
		// internal state.
		return triggers != null ? new ArrayList<>(triggers) : null;
	}

	@Override
	public Collection<ConditionDescriptor> getConditions() {
		return conditions != null ? new ArrayList<>(conditions) : null;
	}

	@Override
	public Collection<ActionDescriptor> getActions() {
		return actions != null ? new ArrayList<>(actions) : null;
	}

	@Override
	public List<String> getRules() {
		return rules != null ? new ArrayList<>(rules) : null;
	}

	/**
	 * See {@link #getTriggers()}. Stores a copy of the triggers, refreshes the
	 * UIDs to verify for validation, notifies the change and updates the
	 * validity.
	 *
	 * @param triggers
	 *            List of triggers.
	 */
	public void setTriggers(final Collection<TriggerDescriptor> triggers) {
		// A null current value always counts as changed, so even setting null again refreshes the
		// UIDs and validity. A copy is stored so the caller's collection can change without
		// affecting this object.
		if (this.triggers == null || !this.triggers.equals(triggers)) {
			final Collection<TriggerDescriptor> oldValue = this.triggers;
			this.triggers = triggers != null ? new ArrayList<>(triggers)
					: null;
					// The UIDs are derived from the stored copy before the event fires, so
					// listeners and validation see the same list.
					this.uidsToVerifyForValidation.put(Category.TRIGGER,
							getUidsToVerifyForTriggersValidation(this.triggers));
					propertyChanged("triggers", this.triggers, oldValue,
							true);
					updateIsValid(true);
		}
	}

	/**
	 * See {@link #getConditions()}. Stores a copy of the conditions, refreshes
	 * the UIDs to verify for validation, notifies the change and updates the
	 * validity.
	 *
	 * @param conditions
	 *            List of conditions.
	 */
	public void setConditions(final Collection<ConditionDescriptor> conditions) {
		// This follows the same rule as setTriggers: null always counts as changed and a copy is
		// stored.
		if (this.conditions == null || !this.conditions.equals(conditions)) {
			final Collection<ConditionDescriptor> oldValue = this.conditions;
			this.conditions = conditions != null ? new ArrayList<>(
					conditions) : null;
					this.uidsToVerifyForValidation.put(Category.CONDITION,
							getUidsToVerifyForConditionsValidation(this.conditions));
					propertyChanged("conditions", this.conditions,
							oldValue, true);
					updateIsValid(true);
		}
	}

	/**
	 * See {@link #getActions()}. Stores a copy of the actions, refreshes the
	 * UIDs to verify for validation, notifies the change and updates the
	 * validity.
	 *
	 * @param actions
	 *            List of actions.
	 */
	public void setActions(final Collection<ActionDescriptor> actions) {
		// This follows the same rule as setTriggers: null always counts as changed and a copy is
		// stored.
		if (this.actions == null || !this.actions.equals(actions)) {
			final Collection<ActionDescriptor> oldValue = this.actions;
			this.actions = actions != null ? new ArrayList<>(actions)
					: null;
					this.uidsToVerifyForValidation.put(Category.ACTION,
							getUidsToVerifyForActionsValidation(this.actions));
					propertyChanged("actions", this.actions, oldValue,
							true);
					updateIsValid(true);
		}
	}

	/**
	 * Defines the list of rule UIDs backing this sequence, notifies the change
	 * and updates the service registration listening to the sequence status.
	 *
	 * @param ruleUIDs
	 *            List of rules.
	 */
	public void setRules(final List<String> ruleUIDs) {
		// Changing the rules re-targets the status handler, or unregisters it when the list
		// becomes empty or null.
		if (rules == null || !rules.equals(ruleUIDs)) {
			final List<String> oldValue = rules;
			rules = ruleUIDs != null ? new ArrayList<>(ruleUIDs) : null;
			propertyChanged("rules", rules, oldValue, true);
			updateServiceRegistrationStatus();
		}
	}

	public void stop() {
		checkFIPermission("ADMIN_SEQUENCE",
				"EXEC");
		// The sequence is only stopped while it is known to be RUNNING. Any other cached status,
		// including null, does nothing.
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				if (status == SequenceStatus.RUNNING && sequenceRegistry != null
						&& rules != null) {
					// The enabled state is read before stopping. If the sequence was disabled,
					// that state is written back after stop.
					final boolean isEnabled = getEnabled();
					sequenceRegistry.stop(rules);
					if (!isEnabled) {
						/*
						 * If the sequence is not enabled, its disabled state is
						 * applied again after stopping.
						 */
						setEnabled(isEnabled, false);
					}
				}
	}

	public void play() {
		checkFIPermission("ADMIN_SEQUENCE",
				"EXEC");
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				if (sequenceRegistry != null) {
					// Playback is handed to the registry with this sequence's UID, and the
					// registry decides on which thread it runs. The rules passed are the list at
					// call time.
					sequenceRegistry.execute(
							getPlayExecution(sequenceRegistry, rules),
							getUID());
				}
	}

	/**
	 * @param registry
	 *            registry reference.
	 * @param rules
	 *            List of rules.
	 * @return the runnable execution for the play method.
	 */
	private Runnable getPlayExecution(
			final SequenceRegistry registry,
			final List<String> rules) {
		return new Runnable() {

			@Override
			public void run() {
				if (registry != null && rules != null && !rules.isEmpty()) {
					// Enabled state is read from the first rule only. It is captured before
					// playing so the original state can be restored afterwards.
					final boolean isEnabled = registry.isEnabled(rules.get(0));
					// If the sequence is disabled, we must enable it during
					// playback
					if (!isEnabled) {
						// A disabled first rule would not play, so it is enabled for the play and
						// disabled again after it. firePropertyChanged is false so listeners never
						// see this temporary change.
						SequenceImpl.this.setEnabled(true, false);
					}
					registry.play(rules.get(0));
					if (!isEnabled) {
						/*
						 * If the sequence is disabled, we must re-disable it
						 * after playing.
						 */
						SequenceImpl.this.setEnabled(false, false);
					}
				}
			}
		};
	}

	public boolean getEnabled() {
		// This defaults to true when there is no registry or no rules.
		boolean result = true;
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;

				if (sequenceRegistry != null && rules != null && !rules.isEmpty()) {
					result = sequenceRegistry.isEnabled(rules.get(0));
				}
				return result;
	}

	public void setEnabled(final boolean enabled) {
		setEnabled(enabled, true);
	}

	/**
	 * Assign the new value to the property enabled. In its internal use we need
	 * to indicate if we trigger a property changed event.
	 *
	 * @param enabled
	 *            Status enabled.
	 * @param firePropertyChanged
	 *            Boolean indicating if a propertyChanged is expected.
	 */
	void setEnabled(final boolean enabled, final boolean firePropertyChanged) {
		// Only a real change reaches the registry. Only the first rule is enabled or disabled,
		// matching getEnabled(). With no registry or no rules nothing happens and no event fires.
		final boolean oldValue = getEnabled();
		if (oldValue != enabled) {
			final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
					.getSequenceRegistry() : null;
					if (sequenceRegistry != null && rules != null
							&& !rules.isEmpty()) {
						final List<String> ruleUIDs = new ArrayList<>();
						ruleUIDs.add(rules.get(0));
						if (enabled) {
							sequenceRegistry.enable(ruleUIDs);
						} else {
							sequenceRegistry.disable(ruleUIDs);
						}
						if (firePropertyChanged) {
							propertyChanged("enabled", enabled,
									oldValue, true);
						}
					}
		}

	}

	public SequenceStatus getStatus() {
		if (status == null) {
			// The first read loads the status lazily from the registry and fires a "status" change
			// from null.
			updateStatut(null, true);
		}
		return this.status;
	}

	/**
	 * Assign the new value to the status. Check if we need to refresh the
	 * status, in this case we get it from the rule registry.
	 *
	 * @param newStatus
	 *            The new SequenceStatus.
	 * @param refresh
	 *            Allow to get the status online from the registry.
	 */
	private void updateStatut(final SequenceStatus newStatus,
			final boolean refresh) {
		final SequenceStatus oldValue = this.status;
		SequenceStatus newValue = newStatus;
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				// With refresh on, the passed status is ignored and the registry's aggregate
				// status for all rules is used. The comparison is by reference, which is exact for
				// enum values.
				if (refresh && sequenceRegistry != null) {
					newValue = sequenceRegistry.getStatus(rules);
				}
				if (oldValue != newValue) {
					this.status = newValue;
					propertyChanged("status", this.status, oldValue, true);
				}
	}

	/**
	 * @param clean
	 *            Indicate if we clean persistence.
	 */
	@Override
	protected void unregister(final boolean clean) {
		// Both handlers are removed before the parent unregisters, so no event callback runs
		// against an unregistered item.
		unregiserServiceRegistrationStatus();
		unregisterServiceRegistrationValidation();
		super.unregister(clean);
	}

	/**
	 * Unregister the service registration listening to event checking the
	 * sequence status while running.
	 */
	private void unregiserServiceRegistrationStatus() {
		if (this.serviceRegistrationStatus != null) {
			this.serviceRegistrationStatus.unregister();
			this.serviceRegistrationStatus = null;
		}
	}

	/**
	 * Unregister the service registration listening to event checking the
	 * validation.
	 */
	private void unregisterServiceRegistrationValidation() {
		if (this.serviceRegistrationValidation != null) {
			this.serviceRegistrationValidation.unregister();
			this.serviceRegistrationValidation = null;
		}
	}

	public boolean getIsValid() {
		// The first read fills all three UID categories, so validity and the validation
		// registration reflect the current descriptors. Later reads return the cached value, which
		// the setters and validation events update.
		if (isValid == null) {
			uidsToVerifyForValidation.put(Category.TRIGGER,
					getUidsToVerifyForTriggersValidation(triggers));
			uidsToVerifyForValidation.put(Category.CONDITION,
					getUidsToVerifyForConditionsValidation(conditions));
			uidsToVerifyForValidation.put(Category.ACTION,
					getUidsToVerifyForActionsValidation(actions));
			updateIsValid(true);
		}
		return isValid;
	}

	/**
	 * Updates "isValid" property and persists it. isValid equals Triggers are
	 * Valid and Conditions are Valid and Actions are Valid.
	 *
	 * @param updateServiceRegistration
	 *            Need to update the Service Registration for validation
	 *            listening.
	 */
	private void updateIsValid(final boolean updateServiceRegistration) {
		final Boolean oldValue = this.isValid;
		if (updateServiceRegistration) {
			// The registration is refreshed before the check, so its event filter covers the UIDs
			// about to be checked.
			updateServiceRegistrationValidation();
		}
		// The checks short-circuit: once triggers are invalid, conditions and actions are not
		// checked. With no registry, every category is invalid.
		isValid = areTriggersValid() && areConditionsValid()
				&& areActionsValid();
		// If we already have the result, there is no need to propagate an event
		if (!isValid.equals(oldValue)) {
			propertyChanged("isValid", isValid, oldValue, true);
		}
	}

	private boolean isFunctionalItemValid(
			final SequenceRegistry sequenceRegistry,
			final String uid) {
		try {
			// An item counts as present when the registry finds something that matches the
			// event-topic filter built for its UID. A malformed filter is logged and counts as
			// absent.
			return sequenceRegistry.exist(
					FIUtils.getFilterEventTopicForUID(uid));
		} catch (final InvalidSyntaxException e) {
			logger.error("Exception raised in isFunctionalItemValid()", e);
			return false;
		}
	}

	private boolean areModulesValid(final Category category) {
		boolean result = true;
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				result = sequenceRegistry != null;

				final List<String> uids = this.uidsToVerifyForValidation.get(category);

				// A category with no UID list, or an empty one, is valid as long as the registry
				// exists. The loop stops at the first missing item.
				if (result && uids != null) {
					for (final String uid : uids) {
						if (!isFunctionalItemValid(sequenceRegistry, uid)) {
							result = false;
							break;
						}
					}
				}
				return result;
	}

	private boolean areTriggersValid() {
		return areModulesValid(Category.TRIGGER);
	}

	private boolean areConditionsValid() {
		return areModulesValid(Category.CONDITION);
	}

	private boolean areActionsValid() {
		return areModulesValid(Category.ACTION);
	}

	/**
	 * Receives events registered with the service registration
	 * 
	 * @param event
	 *            The incomming event
	 */
	public void handleEvent(final Event event) {
		logger.debug("Handle event : {}", event);
		// One handler instance gets events from two registrations. The rule-execution topic
		// carries status changes and goes to the status pool. Any other topic is a functional item
		// being registered or unregistered, and it goes to the validation pool. Both pools run one
		// thread at a time, so events of one kind are handled in arrival order.
		if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED"
				.equals(event.getTopic())) {
			// Status check
			threadPoolStatus.execute(() -> handleEventSequenceStatus(event));
		} else {
			// Validation check
			threadPoolValidation.execute(() -> handleEventValidation());
		}
	}

	/**
	 * Handles the treatment of an event of validation
	 */
	void handleEventValidation() {
		// Update isValid value
		updateIsValid(false);
	}

	/**
	 * Handles the treatment of an event of status
	 *
	 * @param event
	 *            The status handled
	 */
	void handleEventSequenceStatus(final Event event) {
		// A missing or unknown "rule.status" is treated as IDLE. Only the exact RUNNING text of
		// the rule engine counts as running.
		final String value = (String) event.getProperty("rule.status");
		SequenceStatus statusHandled = SequenceStatus.IDLE;
		if (DEFAULT_VALUE_RULE_STATUS_RUNNING.equals(value)) {
			statusHandled = SequenceStatus.RUNNING;
		}
		// A "Running" status is taken as is, any other status is refreshed
		// from the Rule Registry
		updateStatut(statusHandled, statusHandled != SequenceStatus.RUNNING);
	}

	/**
	 * Each descriptor is resolved through the trigger wrapper. Descriptors that resolve to null
	 * add nothing. With no registry or no descriptors the list is empty.
	 */
	private List<String> getUidsToVerifyForTriggersValidation(
			final Collection<TriggerDescriptor> descriptors) {
		final List<String> result = new ArrayList<>();
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				final TriggerWrapper wrapper = sequenceRegistry != null ? sequenceRegistry
						.getTriggerWrapper() : null;
						if (wrapper != null && descriptors != null) {
							for (final TriggerDescriptor descriptor : descriptors) {
								final Trigger trigger = wrapper
										.getTrigger(descriptor, getUID());
								if (trigger != null) {
									result.addAll(
											trigger.getUIDsToVerifyForValidation());
								}
							}
						}
						return result;
	}

	/**
	 * Conditions are resolved at the default nesting level of 1.
	 */
	private List<String> getUidsToVerifyForConditionsValidation(
			final Collection<ConditionDescriptor> descriptors) {
		final List<String> result = new ArrayList<>();
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				final ConditionWrapper wrapper = sequenceRegistry != null ? sequenceRegistry
						.getConditionWrapper() : null;
						if (wrapper != null && descriptors != null) {
							for (final ConditionDescriptor descriptor : descriptors) {
								final Condition condition = wrapper.getCondition(
										descriptor, LEVEL_NESTING_BY_DEFAULT,
										getUID());
								if (condition != null) {
									result.addAll(
											condition.getUIDsToVerifyForValidation());
								}
							}
						}
						return result;
	}

	/**
	 * Actions are resolved at the default nesting level of 1.
	 */
	private List<String> getUidsToVerifyForActionsValidation(
			final Collection<ActionDescriptor> descriptors) {
		final List<String> result = new ArrayList<>();
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				final ActionWrapper wrapper = sequenceRegistry != null ? sequenceRegistry
						.getActionWrapper() : null;
						if (wrapper != null && descriptors != null) {
							for (final ActionDescriptor descriptor : descriptors) {
								final Action action = wrapper.getAction(descriptor,
										LEVEL_NESTING_BY_DEFAULT, getUID());
								if (action != null) {
									result.addAll(
											action.getUIDsToVerifyForValidation());
								}
							}
						}
						return result;
	}

	/**
	 * Update the service registration to check for the sequence status
	 */
	private void updateServiceRegistrationStatus() {
		// The status handler is only registered while there is at least one rule. Its filter lists
		// every rule UID, so an empty or null list unregisters it.
		if (bundleContext != null && rules != null && !rules.isEmpty()) {
			if (serviceRegistrationStatus == null) {
				serviceRegistrationStatus = bundleContext.registerService(
						EventHandler.class,
						this,
						getServiceRegistrationStatusProperties());
			} else {
				// An existing registration is updated in place so the filter follows changes to
				// the rule list without re-registering.
				serviceRegistrationStatus.setProperties(
						getServiceRegistrationStatusProperties());
			}
		} else {
			unregiserServiceRegistrationStatus();
		}
	}

	/**
	 * @return true if there are uid's to verify, otherwise false
	 */
	private boolean hasUIDsToVerify() {
		final List<String> uidsTriggers = this.uidsToVerifyForValidation
				.containsKey(Category.TRIGGER)
				&& this.uidsToVerifyForValidation.get(
						Category.TRIGGER) != null ? this.uidsToVerifyForValidation
								.get(Category.TRIGGER)
								: new ArrayList<>();
								final List<String> uidsConditions = this.uidsToVerifyForValidation
										.containsKey(Category.CONDITION)
										&& this.uidsToVerifyForValidation.get(
												Category.CONDITION) != null ? this.uidsToVerifyForValidation
														.get(Category.CONDITION)
														: new ArrayList<>();
														final List<String> uidsActions = this.uidsToVerifyForValidation
																.containsKey(Category.ACTION)
																&& this.uidsToVerifyForValidation.get(
																		Category.ACTION) != null ? this.uidsToVerifyForValidation
																				.get(Category.ACTION)
																				: new ArrayList<>();

																				return !uidsTriggers.isEmpty() || !uidsConditions.isEmpty()
																						|| !uidsActions.isEmpty();
	}

	/**
	 * Update the service registration to check if the associated functional
	 * items still exist
	 */
	private void updateServiceRegistrationValidation() {
		// There is nothing to watch when all three categories are empty or absent. The
		// registration is then dropped so no registration events reach this sequence.
		if (hasUIDsToVerify()) {
			if (serviceRegistrationValidation == null) {
				serviceRegistrationValidation = bundleContext.registerService(
						EventHandler.class,
						this,
						getServiceRegistrationValidationProperties());
			} else {
				serviceRegistrationValidation.setProperties(
						getServiceRegistrationValidationProperties());
			}
		} else {
			unregisterServiceRegistrationValidation();
		}
	}

	private Dictionary<String, Object> getServiceRegistrationStatusProperties() {
		final Dictionary<String, Object> properties = new Hashtable<>();
		properties.put("event.topics",
				"com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");
		// This builds an OR filter over "rule.uid" with one clause per rule. For example, rules
		// [r1, r2] match events of either rule.
		final String filter = LdapFilterUtils
				.stringWithOperatorOrForPropertyWithValues(
						"rule.uid",
						rules);
		properties.put("event.filter", filter);

		return properties;
	}

	private Dictionary<String, Object> getServiceRegistrationValidationProperties() {
		final Dictionary<String, Object> properties = new Hashtable<>();
		final String[] topics = new String[] {
				"com/zalnoren/mbs/services/fim/FunctionalItemEvent/UNREGISTERED",
				"com/zalnoren/mbs/services/fim/FunctionalItemEvent/REGISTERED" };
		properties.put("event.topics", topics);
		// UIDs of all categories are merged into one OR filter on "uid". Duplicates across
		// categories are kept.
		final List<String> uidsForValidation = this.uidsToVerifyForValidation
				.values()
				.stream()
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
		final String filter = LdapFilterUtils
				.stringWithOperatorOrForPropertyWithValues(
						"uid",
						uidsForValidation);
		properties.put("event.filter", filter);

		return properties;
	}

	@Override
	public List<ScheduledDateDescriptor> getScheduledDates(
			final String beginDate, final String endDate) {
		checkFIPermission("ADMIN_SEQUENCE",
				"EXEC");
		final List<ScheduledDateDescriptor> result = new ArrayList<>();
		// Both bounds are parsed with the pattern "YYYY-MM-dd", for example "2020-03-15".
		final DateTime begin = DateTimeUtil
				.getDateTime("YYYY-MM-dd", beginDate);
		final DateTime end = DateTimeUtil
				.getDateTime("YYYY-MM-dd", endDate);
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				if (sequenceRegistry != null) {
					final List<ScheduledDateDescriptor> descriptors = sequenceRegistry
							.getScheduledDates(getTriggers(), begin, end,
									getUID());
					// Each result is rebuilt with this sequence's UID and automation type, keeping
					// the date and the trigger.
					for (final ScheduledDateDescriptor scheduledDateDescriptor : descriptors) {
						result.add(new ScheduledDateDescriptor(getUID(),
								getAutomationType(),
								scheduledDateDescriptor.getDateTimeAsObject(),
								scheduledDateDescriptor.getTriggerDescriptor()));
					}
				}
		return result;
	}

	public String getAutomationType() {
		return automationType;
	}

	@Override
	public List<ScheduledDateDescriptor> getNextScheduledDates(
			final int numberOccurrences) {
		checkFIPermission("ADMIN_SEQUENCE",
				"EXEC");
		final List<ScheduledDateDescriptor> result = new ArrayList<>();
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				if (sequenceRegistry != null) {
					final List<ScheduledDateDescriptor> descriptors = sequenceRegistry
							.getNextScheduledDates(triggers, numberOccurrences,
									getUID());
					for (final ScheduledDateDescriptor scheduledDateDescriptor : descriptors) {
						result.add(new ScheduledDateDescriptor(getUID(),
								getAutomationType(),
								scheduledDateDescriptor.getDateTimeAsObject(),
								scheduledDateDescriptor.getTriggerDescriptor()));
					}
				}
		return result;
	}

	/**
	 * Force the update of the sequence.
	 */
	private void forceUpdate() throws UpgradeDowngradeException {
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				if (sequenceRegistry != null) {
					logger.info("Sequence " + getUID() + " updating.");
					try {
						// Remove old rules before update
						sequenceRegistry.removeRulesCorresponding(rules);
						setRules(new ArrayList<>());
						// Update the configuration
						((SequenceAdmin) factory).update(getUID(), getItemName(),
								getTriggers(), getConditions(),
								getActions());
					} catch (final RuntimeException e) {
						throw new UpgradeDowngradeException(
								"Forcing update " + getUID() + " failed.", e);
					}
					logger.info("Sequence " + getUID() + " updated.");
				} else {
					// Without a registry the update cannot run, so the upgrade fails.
					throw new UpgradeDowngradeException(
							"SequenceRegistry instance is NULL.");
				}
	}

	protected TriggerWrapper getTriggerWrapper() {
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				return sequenceRegistry != null ? sequenceRegistry
						.getTriggerWrapper() : null;
	}

	protected ConditionWrapper getConditionWrapper() {
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				return sequenceRegistry != null ? sequenceRegistry
						.getConditionWrapper() : null;
	}

	protected ActionWrapper getActionWrapper() {
		final SequenceRegistry sequenceRegistry = factory instanceof SequenceAdmin ? ((SequenceAdmin) factory)
				.getSequenceRegistry() : null;
				return sequenceRegistry != null ? sequenceRegistry
						.getActionWrapper() : null;
	}

	@Override
	public void upgradeVersion(final int toVersion)
			throws UpgradeDowngradeException {
		// Only version 1 forces a rebuild. Other versions are delegated to the parent.
		switch (toVersion) {
		case 1:
			forceUpdate();
			break;
		default:
			super.upgradeVersion(toVersion);
			break;
		}
	}
}
