package com.welvera.domovea.automation.commons.services.impl;

import com.welvera.domovea.automation.commons.action.Action;
import com.welvera.domovea.automation.commons.condition.Condition;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.ActionWrapper;
import com.welvera.domovea.automation.commons.services.ConditionWrapper;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;
import com.welvera.domovea.automation.commons.trigger.Trigger;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemWithFlags;

import java.util.Collection;
import java.util.Map;

/**
 * Base class for automatisms.
 */
public abstract class AbstractAutomatism extends AbstractExtendedFunctionalItemWithFlags {

	/**
	 * Initializes a new instance of the {@link AbstractAutomatism} class.
	 * 
	 * @param uid The UID.
	 * @param properties Configuration data.
	 * 
	 * @param factory The factory that has created this object.
	 */
	protected AbstractAutomatism(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		// The raw casts adapt the wildcard generics to the superclass constructor.
		super(uid, (Map) properties, (ExtendedFunctionalItemFactory) factory);
	}

	/**
	 * Gets the trigger wrapper.
	 * @return Returns an instance of an object that manages trigger.
	 */
	protected abstract TriggerWrapper getTriggerWrapper();

	/**
	 * Gets the condition wrapper.
	 * @return Returns an instance of an object that manages condition.
	 */
	protected abstract ConditionWrapper getConditionWrapper();

	/**
	 * Gets the action wrapper.
	 * @return Returns an instance of an object that manages action.
	 */
	protected abstract ActionWrapper getActionWrapper();

	/**
	 * Verifies that one of the collections of trigger descriptor contains a trigger of a defined type.
	 * 
	 * @param descriptors Collection of trigger descriptor.
	 * @param type Type of trigger for which we search.
	 * @return Returns <code>true</code> if the collection of trigger descriptor contain at least a trigger of the
	 *         defined type otherwise <code>false</code>.
	 */
	protected boolean hasTrigger(Collection<TriggerDescriptor> descriptors, TriggerType type) {

		boolean result = false;

		// A missing wrapper or a null collection yields false rather than an error.
		TriggerWrapper wrapper = getTriggerWrapper();
		if ((wrapper != null) && (descriptors != null)) {
			// anyMatch stops at the first matching descriptor, so later descriptors are not turned
			// into triggers.
			result = descriptors.stream().anyMatch(descriptor -> hasTrigger(descriptor, type, wrapper));
		}

		return result;
	}

	private boolean hasTrigger(TriggerDescriptor descriptor, TriggerType type, TriggerWrapper wrapper) {
		// Each check builds a Trigger from the descriptor under this item's UID. A descriptor that
		// gives null counts as no match.
		Trigger trigger = wrapper.getTrigger(descriptor, getUID());
		return trigger != null ? trigger.isTrigger(type) : false;
	}

	/**
	 * Verifies that one of the collections of condition descriptor contains a condition of a defined type.
	 * 
	 * @param descriptors Collection of condition descriptor.
	 * @param type Type of condition for which we search.
	 * @return Returns <code>true</code> if the collection of condition descriptor contain at least a condition of the
	 *         defined type otherwise <code>false</code>.
	 */
	protected boolean hasCondition(Collection<ConditionDescriptor> descriptors, ConditionType type) {

		boolean result = false;

		ConditionWrapper wrapper = getConditionWrapper();
		if ((wrapper != null) && (descriptors != null)) {
			result = descriptors.stream().anyMatch(descriptor -> hasCondition(descriptor, type, wrapper));
		}

		return result;
	}

	private boolean hasCondition(ConditionDescriptor descriptor, ConditionType type, ConditionWrapper wrapper) {
		// Conditions are built at nesting level 1, which matches the top level used by the
		// condition wrapper. isOrHasCondition also matches nested conditions of the type.
		Condition condition = wrapper.getCondition(descriptor, 1, getUID());
		return condition != null ? condition.isOrHasCondition(type) : false;
	}

	/**
	 * Verifies that one of the actions has a condition of the defined type.
	 * 
	 * @param descriptors Collection of action descriptor.
	 * @param type Type of condition for which we search.
	 * @return Returns <code>true</code> if at least one action of the collection of action descriptor has a condition
	 *         of the defined type otherwise <code>false</code>.
	 */
	protected boolean hasActionHavingCondition(Collection<ActionDescriptor> descriptors, ConditionType type) {

		boolean result = false;

		ActionWrapper wrapper = getActionWrapper();
		if ((wrapper != null) && (descriptors != null)) {
			result = descriptors.stream().anyMatch(descriptor -> hasCondition(descriptor, type, wrapper));
		}

		return result;
	}

	private boolean hasCondition(ActionDescriptor descriptor, ConditionType type, ActionWrapper wrapper) {
		// Actions are built at nesting level 1 as well, and a null action counts as no match.
		Action action = wrapper.getAction(descriptor, 1, getUID());
		return action != null ? action.hasCondition(type) : false;
	}

	/**
	 * Gets the collection of triggers descriptor.
	 * @return Returns the collection of triggers descriptor.
	 */
	public abstract Collection<TriggerDescriptor> getTriggers();

	/**
	 * Verifies if at least one trigger is associated to the coordinates GPS.
	 * @return Returns <code>true</code> if an coordinates GPS is associated. Otherwise <code>false</code>.
	 */
	public boolean hasGpsCoordinates() {
		// Returns at the first trigger that reports GPS coordinates. A missing wrapper or null
		// triggers give false.
		boolean result = false;

		TriggerWrapper wrapper = getTriggerWrapper();
		Collection<TriggerDescriptor> triggers = getTriggers();
		if ((wrapper != null) && (triggers != null)) {

			for (TriggerDescriptor descriptor : triggers) {
				Trigger trigger = wrapper.getTrigger(descriptor, getUID());

				if ((trigger != null) && trigger.hasGpsCoordinates()) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

}
