/*
 * Base for automation actions that turn an ActionDescriptor into smart-home modules. The
 * constructor validates its arguments first, then caches the action, condition and rule wrappers
 * from the registry. getCorrespondingSmartHome builds a single smart-home Action whose UID is
 * created lazily and whose configuration comes from the overridable getConfigurationFromDescriptor
 * hook. Composite subclasses use the protected helpers (getRules, getActionCount, the validation,
 * hasCondition and isOrHasAction overloads). These hand each child descriptor to a wrapper, mostly
 * at levelNesting + 1, and merge the results. A missing wrapper makes the helpers return an empty
 * list, 0 or false.
 */
package com.welvera.domovea.automation.commons.action.impl;

import com.welvera.domovea.automation.commons.action.Action;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.services.ActionWrapper;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.services.ConditionWrapper;
import com.welvera.domovea.automation.commons.services.RuleWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.config.core.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAction implements Action {

	/**
	 * Nesting level used when conditions are resolved for validation, whatever this action's own
	 * depth is.
	 */
	private static final int LEVEL_NESTING_START = 1;

	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Null until getUniqueActionUID first runs; after that it stays fixed for the object's
	 * lifetime.
	 */
	private String uid;

	public static final String ACTION_UID_PREFIX = "action-";
	
	protected ActionDescriptor descriptor;
	private String moduleTypeSmartHome;
	protected AutomationRegistry registry;
	protected ActionWrapper actionWrapper;
	protected ConditionWrapper conditionWrapper;
	protected RuleWrapper ruleWrapper;
	
	/**
	 * Depth of this action in a nested structure; child actions are resolved one level deeper.
	 */
	protected int levelNesting;
	protected String automationUID;

	protected AbstractAction(ActionDescriptor descriptor, ActionType actionType, String moduleTypeSmarthome,
			AutomationRegistry registry, int levelNesting, boolean checkConfiguration, String automationUID) {
		// Validation runs before any field is set. A null registry therefore fails with
		// IllegalArgumentException here instead of a NullPointerException at the wrapper lookups
		// below.
		checkInstance(descriptor, actionType, moduleTypeSmarthome, registry, checkConfiguration, automationUID);

		this.descriptor = descriptor;
		this.moduleTypeSmartHome = moduleTypeSmarthome;
		this.registry = registry;
		// The wrappers are read once and cached. Each helper below checks them for null before
		// use.
		this.actionWrapper = this.registry.getActionWrapper();
		this.conditionWrapper = this.registry.getConditionWrapper();
		this.ruleWrapper = this.registry.getRuleWrapper();
		this.levelNesting = levelNesting;
		this.automationUID = automationUID;
	}

	/**
	 * Checks run in a fixed order: module type (null or empty), registry, automationUID (only null
	 * is rejected, so an empty UID passes), then the descriptor.
	 */
	private final void checkInstance(ActionDescriptor descriptor, ActionType actionType, String moduleTypeSmarthome,
			AutomationRegistry registry, boolean checkConfiguration, String automationUID) {
		if (moduleTypeSmarthome == null || moduleTypeSmarthome.isEmpty())
			throw new IllegalArgumentException(this.getClass() + " : 'moduleTypeSmarthome' can not be null or empty.");

		if (registry == null)
			throw new IllegalArgumentException(this.getClass() + " : 'registry' can not be null.");

		if (automationUID == null)
			throw new IllegalArgumentException(this.getClass() + " : 'automationUID' can not be null.");

		checkDescriptor(descriptor, actionType, checkConfiguration);
	}

	private final void checkDescriptor(ActionDescriptor descriptor, ActionType actionType, boolean checkConfiguration) {
		if (descriptor == null)
			throw new IllegalArgumentException(this.getClass() + " : 'descriptor' can not be null.");

		// A descriptor of another type is rejected, for example an EVENT descriptor passed to
		// TariffAction, which demands TARIFF.
		if (descriptor.getType() != actionType)
			throw new IllegalArgumentException(
					this.getClass() + " : 'descriptor' is not type of '" + actionType + "'.");

		// With checkConfiguration false, a descriptor without configuration is accepted at
		// construction.
		if (checkConfiguration) {
			if (descriptor.getConfiguration() == null)
				throw new IllegalArgumentException("the configuration of descriptor can not be null.");
		}
	}
	
	@Override
	public Map<Category, List<?>> getCorrespondingSmartHome() {
		return getCorrespondingSmartHome(descriptor.getConfiguration());
	}

	/**
	 * The returned EnumMap holds only the ACTION category, mapped to a one-element list. Overrides
	 * of getConfigurationFromDescriptor change the configuration but not this shape.
	 */
	protected Map<Category, List<?>> getCorrespondingSmartHome(Map<String, String> configuration) {
		List<org.eclipse.smarthome.automation.Action> actions = new ArrayList<>();
		// The cached UID makes repeated translations of the same object produce modules with the
		// same UID.
		actions.add(new org.eclipse.smarthome.automation.Action(getUniqueActionUID(), moduleTypeSmartHome,
				getConfigurationFromDescriptor(configuration), null));

		Map<Category, List<?>> result = new EnumMap<>(Category.class);
		result.put(Category.ACTION, actions);

		return result;
	}

	/**
	 * Synchronized so that two threads making the first call cannot each generate a different
	 * UUID. The result looks like "action-" followed by a random UUID.
	 */
	protected synchronized String getUniqueActionUID() {
		if (this.uid == null) {
			this.uid = ACTION_UID_PREFIX + UUID.randomUUID();
		}
		return this.uid;
	}

	protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
		// Collections.unmodifiableMap lets the String-valued map be passed as Map<String, Object>
		// without copying, and blocks writes through that view.
		return getConfiguration(Collections.unmodifiableMap(configuration));
	}

	protected final Configuration getConfiguration(Map<String, Object> configuration) {
		// The map is copied into a new HashMap, so the Configuration does not share the caller's
		// map; null is passed through as null.
		return new Configuration((configuration != null) ? new HashMap<>(configuration) : null);
	}

	/**
	 * Builds one rule from the incoming triggers and the translated conditions, then lets the
	 * action wrapper attach the child actions at the next nesting level. Returns an empty list
	 * when the rule or action wrapper is missing.
	 */
	protected List<Rule> getRules(List<Trigger> triggersConnectorIn,
			List<org.eclipse.smarthome.automation.Action> actionsConnectorOut,
			Collection<ConditionDescriptor> conditions, Collection<ActionDescriptor> actions) {
		List<Rule> result = new ArrayList<>();

		if (ruleWrapper == null || actionWrapper == null)
			return result;

		result = new ArrayList<>();

		Rule rule = ruleWrapper.createNewRule(triggersConnectorIn, getConditions(conditions), null);

		result.addAll(actionWrapper.addActionsCorrespondingToRule(rule, actions, ruleWrapper, actionsConnectorOut,
				levelNesting + 1, automationUID));

		return result;
	}

	/**
	 * Returns an empty list when there are no conditions or no condition wrapper; otherwise the
	 * wrapper's translation is returned.
	 */
	private List<Condition> getConditions(Collection<ConditionDescriptor> conditions) {
		List<Condition> result = new ArrayList<>();

		if (conditions == null || conditions.isEmpty() || conditionWrapper == null)
			return result;

		result = conditionWrapper.getConditionsCorresponding(conditions, automationUID);

		return result;
	}

	@Override
	public String toString() {
		// Calling getUniqueActionUID here means that printing the action assigns its UID if none
		// exists yet.
		StringBuilder toString = new StringBuilder();
		toString.append("{");
		toString.append("\"UID\" : \"");
		toString.append(getUniqueActionUID());
		toString.append("\"");
		toString.append(", \"descriptor\" : ");
		toString.append(descriptor.toString());
		toString.append(", \"levelNesting\" : ");
		toString.append(levelNesting);
		toString.append(", \"super\" : \"");
		toString.append(super.toString());
		toString.append("\"");
		toString.append("}");

		return toString.toString();
	}

	@Override
	public int getActionCount() {
		// A leaf action counts as one. Composites use the collection overload below.
		return 1;
	}

	/**
	 * Counts recursively through each child. Example: one leaf child (1) plus one composite child
	 * holding three leaves (3) gives 4. Returns 0 for null descriptors or a missing wrapper.
	 */
	protected int getActionCount(Collection<ActionDescriptor> descriptors) {
		int count = 0;

		if (descriptors == null || actionWrapper == null)
			return count;

		for (ActionDescriptor actionDescriptor : descriptors) {
			Action action = actionWrapper.getAction(actionDescriptor, levelNesting + 1, automationUID);
			count += action.getActionCount();
		}

		return count;
	}

	@Override
	public List<String> getUIDsToVerifyForValidation() {
		return getUIDsToVerify();
	}

	/**
	 * Implementations must return a mutable list, because AbstractUsingVariableAction appends to
	 * the returned list.
	 */
	protected abstract List<String> getUIDsToVerify();

	/**
	 * Conditions are resolved at LEVEL_NESTING_START. Conditions the wrapper cannot resolve are
	 * skipped, and duplicate UIDs across conditions are kept.
	 */
	public List<String> getUIDsToVerifyForValidationForConditions(Collection<ConditionDescriptor> descriptors) {
		List<String> result = new ArrayList<>();

		if (descriptors == null || conditionWrapper == null)
			return result;

		for (ConditionDescriptor conditionDescriptor : descriptors) {
			com.welvera.domovea.automation.commons.condition.Condition condition = conditionWrapper
					.getCondition(conditionDescriptor, LEVEL_NESTING_START, automationUID);
			if (condition != null) {
				result.addAll(condition.getUIDsToVerifyForValidation());
			}
		}

		return result;
	}

	/**
	 * Children are resolved one level deeper. Unresolvable children are skipped and duplicate UIDs
	 * are kept.
	 */
	public List<String> getUIDsToVerifyForValidationForActions(Collection<ActionDescriptor> descriptors) {
		List<String> result = new ArrayList<>();

		if (descriptors == null || actionWrapper == null)
			return result;

		for (ActionDescriptor actionDescriptor : descriptors) {
			Action action = actionWrapper.getAction(actionDescriptor, levelNesting + 1, automationUID);
			if (action != null) {
				result.addAll(action.getUIDsToVerifyForValidation());
			}
		}

		return result;
	}

	@Override
	public boolean hasCondition(ConditionType type) {
		return false;
	}

	/**
	 * True as soon as any descriptor's condition is or contains the type, since anyMatch stops
	 * there. False for null descriptors or a missing wrapper.
	 */
	protected boolean hasCondition(Collection<ConditionDescriptor> descriptors, ConditionType type) {
		boolean result = false;

		if (descriptors == null || conditionWrapper == null)
			return result;

		result = descriptors.stream()
				.anyMatch(conditionDescriptor -> hasCondition(conditionDescriptor, type, conditionWrapper));

		return result;
	}

	private boolean hasCondition(ConditionDescriptor descriptor, ConditionType type, ConditionWrapper wrapper) {
		boolean result = false;

		// Unlike the child-action helpers, the condition is resolved at this action's own nesting
		// level.
		com.welvera.domovea.automation.commons.condition.Condition condition = wrapper.getCondition(descriptor,
				levelNesting, automationUID);
		if (condition != null) {
			result = condition.isOrHasCondition(type);
		}
		return result;
	}

	@Override
	public boolean isOrHasAction(ActionType type) {
		// The type must not be null, because equals is called on it. A leaf matches only its own
		// descriptor type.
		return (descriptor != null && type.equals(descriptor.getType()));
	}

	protected boolean isOrHasAction(ActionType type, Collection<ActionDescriptor> descriptors) {
		// Composite check: true if any child action is or contains the type; false for a null
		// collection.
		return descriptors != null && descriptors.stream().anyMatch(a -> isOrHasAction(type, a));
	}

	private boolean isOrHasAction(ActionType type, ActionDescriptor descriptor) {
		boolean result = false;

		// Yields false when the wrapper is missing or the child cannot be resolved.
		if (actionWrapper != null) {
			Action action = actionWrapper.getAction(descriptor, levelNesting + 1, automationUID);
			if (action != null) {
				result = action.isOrHasAction(type);
			}
		}
		return result;
	}

}
