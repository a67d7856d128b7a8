package com.welvera.domovea.automation.commons.services.impl;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.services.ConditionWrapper;
import com.welvera.domovea.automation.commons.services.RuleWrapper;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Rule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to manage Conditions.
 */
public abstract class AbstractConditionWrapper implements ConditionWrapper {

	/**
	 * Top-level descriptors count as nesting level 1, and nested conditions use deeper levels.
	 */
	private static final int LEVEL_NESTING_START = 1;

	private Logger logger = LoggerFactory.getLogger(AbstractConditionWrapper.class);

	protected AutomationRegistry registry;

	/**
	 * Initializes a new instance of the {@link AbstractConditionWrapper}.
	 * 
	 * @param registry Instance to get settings's system and rule registry.
	 */
	protected AbstractConditionWrapper(AutomationRegistry registry) {
		super();
		// The registry is required because it provides the rule wrapper at use time.
		if (registry == null) {
			throw new IllegalArgumentException("'registry' can not be null.");
		}

		this.registry = registry;
	}

	@Override
	public Rule addConditionsCorresponding(Rule rule, Collection<ConditionDescriptor> conditionsDescriptor,
			String automationUID) {

		logDebug(AbstractConditionWrapper.class + " addConditionsCorresponding starting : "
				+ (conditionsDescriptor != null ? conditionsDescriptor.size() : "null") + " conditions in parameter.");

		if (rule == null) {
			throw new IllegalArgumentException("'rule' can not be null.");
		}

		if (conditionsDescriptor == null) {
			throw new IllegalArgumentException("'conditionsDescriptor' can not be null.");
		}

		if (automationUID == null) {
			throw new IllegalArgumentException("'automationUID' can not be null.");
		}

		// The whole collection is checked against the limit before any condition is built, so a
		// rejected set leaves the rule unchanged.
		verifyConditionsCount(conditionsDescriptor, LEVEL_NESTING_START, getMaximumNumberConditionDescriptors(), false,
			automationUID);

		Rule result = rule;
		// Without a rule wrapper, the rule is returned without conditions, yet the count check
		// still applies.
		RuleWrapper ruleWrapper = registry.getRuleWrapper();
		if (ruleWrapper != null) {
			List<Condition> conditions = new ArrayList<Condition>();

			for (ConditionDescriptor conditionDescriptor : conditionsDescriptor) {
				conditions.add(getConditionCorresponding(conditionDescriptor, LEVEL_NESTING_START, automationUID));
			}

			if (!conditions.isEmpty()) {
				// The conditions are added to the given rule in place, and that same rule is
				// returned.
				ruleWrapper.addConditions(rule, conditions);
			}
		}

		logDebug(AbstractConditionWrapper.class + " addConditionsCorresponding finished");
		return result;
	}

	@Override
	public List<Condition> getConditionsCorresponding(Collection<ConditionDescriptor> conditions,
			String automationUID) {

		logDebug(AbstractConditionWrapper.class + " getConditionsCorresponding starting : "
				+ (conditions != null ? conditions.size() : "null") + " conditions in parameter");

		List<Condition> result = null;
		// A null input gives null rather than an empty list, while an empty input gives an empty
		// list.
		if (conditions != null) {
			result = new ArrayList<Condition>();
			for (ConditionDescriptor conditionDescriptor : conditions) {
				com.welvera.domovea.automation.commons.condition.Condition condition = getCondition(conditionDescriptor,
					LEVEL_NESTING_START, automationUID);

				result.add(condition.getCorrespondingSmartHome());
			}
		}

		logDebug(AbstractConditionWrapper.class + " getConditionsCorresponding finished");
		return result;
	}

	protected void logDebug(String message) {
		logger.debug(message);
	}

	/**
	 * Verifies that the number of descriptors is less than the maximum.
	 * 
	 * @param conditionDescriptors Collection of condition descriptor to process.
	 * @param levelNesting Level of nesting of conditions.
	 * @param maximumNumberConditions Maximum number of acceptable condition descriptors.
	 * @param justFirstLevel <code>true</code> if you want to calculate just with the first level otherwise
	 *            <code>false</code> to calculate with all the level of nesting.
	 * @param automationUID Identifier of automation.
	 * @exception RejectedExecutionException Generated when the maximum number of condition descriptors is not
	 *            respected.
	 */
	protected void verifyConditionsCount(Collection<ConditionDescriptor> conditionDescriptors, int levelNesting,
			int maximumNumberConditions, boolean justFirstLevel, String automationUID) {

		// The count is cumulative, so the limit applies to the total and not to each descriptor.
		// Example: with a limit of 5 and descriptors counting 3 and 3, the exception is thrown on
		// the second.
		int count = 0;
		for (ConditionDescriptor conditionDescriptor : conditionDescriptors) {

			if (justFirstLevel) {
				count++;

			} else {
				com.welvera.domovea.automation.commons.condition.Condition condition = getCondition(conditionDescriptor,
					levelNesting, automationUID);
				// Across all levels, each descriptor adds its full count, including nested
				// conditions.
				count += condition.getConditionCount();
			}

			if (count > maximumNumberConditions) {
				throw new RejectedExecutionException(
						"Operation canceled. Maximum number of condition descriptors, is not respected : "
								+ maximumNumberConditions);
			}
		}
	}

	private Condition getConditionCorresponding(ConditionDescriptor conditionDescriptor, int levelNesting,
			String automationUID) {

		logDebug(
			AbstractConditionWrapper.class + " getConditionCorresponding starting, level of nesting : " + levelNesting);

		com.welvera.domovea.automation.commons.condition.Condition condition = getCondition(conditionDescriptor,
			levelNesting, automationUID);

		Condition result = condition.getCorrespondingSmartHome();

		logDebug(AbstractConditionWrapper.class + " getConditionCorresponding finished");

		return result;
	}

	/**
	 * The default implementation of the getConditionTypes() method. The implementation of this class supports no
	 * ConditionType.
	 * 
	 * @return Returns an empty list.
	 */
	@Override
	public List<ConditionType> getConditionTypes() {
		// A new list is returned on each call, so callers may modify it.
		return new ArrayList<ConditionType>();
	}

	/**
	 * The default implementation of the getConfigurationMetadata(ConditionType conditionType) method.
	 * @exception UnsupportedOperationException Generated always to signal that this functionality is not supported.
	 */
	@Override
	public List<String> getConfigurationMetadata(ConditionType conditionType) {
		throw new UnsupportedOperationException(
				ConfigurationUtil.getMessageForParameterValueNotSupported(getClass(), conditionType));
	}

}
