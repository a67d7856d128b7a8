/*
 * Creates runtime condition objects for sequences from descriptors, enforcing a nesting limit and,
 * for logical conditions, a limit on child descriptors. getCondition checks the level against the
 * current maximum, then dispatches on the descriptor type. Logical conditions pass through
 * getLogicalCondition, which gathers every child descriptor and runs the inherited
 * verifyConditionsCount before construction. buildLogicalConditionDescriptor merges several
 * descriptors into one AND descriptor, which the action wrapper relies on. Both limits start from
 * SequenceConfig constants, and the setters change them for later calls.
 */
package com.welvera.domovea.automation.sequence.services.impl;

import com.welvera.domovea.automation.commons.condition.Condition;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.services.impl.AbstractConditionWrapper;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.condition.impl.DateCondition;
import com.welvera.domovea.automation.sequence.condition.impl.DeviceCondition;
import com.welvera.domovea.automation.sequence.condition.impl.HomeStatusCondition;
import com.welvera.domovea.automation.sequence.condition.impl.KnxCondition;
import com.welvera.domovea.automation.sequence.condition.impl.LogicalCondition;
import com.welvera.domovea.automation.sequence.condition.impl.MeasureCondition;
import com.welvera.domovea.automation.sequence.condition.impl.TimeCondition;
import com.welvera.domovea.automation.sequence.condition.impl.VariableCondition;
import com.welvera.domovea.automation.sequence.services.ConditionSequenceWrapper;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;
import com.welvera.domovea.automation.sequence.services.config.SequenceConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ConditionSequenceWrapperImpl extends AbstractConditionWrapper implements ConditionSequenceWrapper {

	/**
	 * Eight types, each handled by a case in getCondition; the list is returned as is by
	 * getConditionTypes.
	 */
	static final List<ConditionType> CONDITION_TYPES;
	static {
		final List<ConditionType> conditionTypes = new ArrayList<>();

		conditionTypes.add(ConditionType.VARIABLE_CONDITION);
		conditionTypes.add(ConditionType.DEVICE_CONDITION);
		conditionTypes.add(ConditionType.LOGICAL_CONDITION);
		conditionTypes.add(ConditionType.HOMESTATUS_CONDITION);
		conditionTypes.add(ConditionType.KNX);
		conditionTypes.add(ConditionType.MEASURE_CONDITION);
		conditionTypes.add(ConditionType.TIME_CONDITION);
		conditionTypes.add(ConditionType.DATE_CONDITION);

		CONDITION_TYPES = new ArrayList<>(conditionTypes);
	}

	/**
	 * Per-instance limits starting at 25 children and 3 nesting levels; getCondition and
	 * getLogicalCondition read them on each call.
	 */
	private int maximumNumberConditionDescriptors = SequenceConfig.MAXIMUM_NUMBER_CONDITION_DESCRIPTORS;
	private int maximumLevelNestingConditionDescriptors = SequenceConfig.MAXIMUM_LEVEL_NESTING_CONDITION_DESCRIPTORS;

	/**
	 * Constructor.
	 * 
	 * @param sequenceRegistry
	 *            SequenceRegistry
	 */
	public ConditionSequenceWrapperImpl(SequenceRegistry sequenceRegistry) {
		super(sequenceRegistry);
	}

	@Override
	public Condition getCondition(ConditionDescriptor descriptor, int levelNesting, String automationUID) {

		logDebug(ConditionSequenceWrapperImpl.class + " getConditionsCorresponding starting : "
				+ (descriptor != null ? descriptor.getType() : "[descriptor is null]") + ", level of nesting : "
				+ levelNesting);

		Condition condition;

		if (descriptor == null) {
			throw new IllegalArgumentException(
					"'descriptor' can not be null.");
		}

		// The comparison is strictly greater: with a limit of 3, level 3 is accepted and level 4
		// is rejected, with the current limit in the message.
		if (levelNesting > getMaximumLevelNestingConditionDescriptors()) {

			throw new RejectedExecutionException(
					"Operation canceled. "
							+ "Maximum level of nesting for condition descriptors, is not respected : "
							+ maximumLevelNestingConditionDescriptors);
		}

		// Unlike the action wrapper, a type without a case here throws
		// UnsupportedOperationException instead of deferring to the superclass.
		switch (descriptor.getType()) {
			case VARIABLE_CONDITION:
				condition = new VariableCondition(descriptor, getSequenceRegistry(), levelNesting,
						automationUID);

				break;
			case DEVICE_CONDITION:
				condition = new DeviceCondition(descriptor, getSequenceRegistry(), levelNesting,
						automationUID);

				break;
			case LOGICAL_CONDITION:
				// Logical conditions go through a helper so the number of child descriptors is
				// checked before the condition is built.
				condition = getLogicalCondition(descriptor, levelNesting, automationUID);

				break;
			case HOMESTATUS_CONDITION:
				condition = new HomeStatusCondition(descriptor, getSequenceRegistry(), levelNesting,
						automationUID);

				break;
			case KNX:
				condition = new KnxCondition(descriptor, getSequenceRegistry(), levelNesting,
						automationUID);

				break;
			case MEASURE_CONDITION:
				condition = new MeasureCondition(descriptor, getSequenceRegistry(), levelNesting,
						automationUID);

				break;
			case TIME_CONDITION:
				condition = new TimeCondition(descriptor, getSequenceRegistry(), levelNesting,
						automationUID);

				break;
			case DATE_CONDITION:
				condition = new DateCondition(descriptor, getSequenceRegistry(), levelNesting,
						automationUID);

				break;
			default:

				throw new UnsupportedOperationException(
						ConfigurationUtil.getMessageForParameterValueNotSupported(getClass(), descriptor.getType())
				);
		}

		logDebug(ConditionSequenceWrapperImpl.class + " getConditionsCorresponding finished");

		return condition;
	}

	@Override
	public ConditionDescriptor buildLogicalConditionDescriptor(Collection<ConditionDescriptor> conditions) {

		final Map<String, String> configuration = new HashMap<>();
		// The operator is fixed to "and", so every given condition must hold.
		configuration.put("operator", "and");

		final Collection<ConditionDescriptor> descriptors = new ArrayList<>();
		// The descriptors are copied into a new list, so later changes to the caller's collection
		// do not alter the built descriptor; a null collection makes addAll throw
		// NullPointerException.
		descriptors.addAll(conditions);

		final Map<String, Collection<ConditionDescriptor>> configurationConditions = new HashMap<>();
		configurationConditions.put("conditions", descriptors);

		// Children sit under the single "conditions" key, a layout getLogicalCondition reads back
		// by iterating all values of this map.
		return new ConditionDescriptor(null, ConditionType.LOGICAL_CONDITION, null, configuration,
				configurationConditions);

	}

	public int getMaximumNumberConditionDescriptors() {
		return maximumNumberConditionDescriptors;
	}

	@Override
	public void setMaximumNumberConditionDescriptors(int newValue) {
		// Assignment and logging happen only when the value changes; setting the same value again
		// does nothing.
		if (maximumNumberConditionDescriptors != newValue) {
			maximumNumberConditionDescriptors = newValue;
			logDebug("New value for maximumNumberConditionDescriptors : " + maximumNumberConditionDescriptors);
		}
	}

	public int getMaximumLevelNestingConditionDescriptors() {
		return maximumLevelNestingConditionDescriptors;
	}

	@Override
	public void setMaximumLevelNestingConditionDescriptors(int newValue) {
		// Takes effect on the next getCondition call; conditions already built keep the level they
		// were given.
		if (maximumLevelNestingConditionDescriptors != newValue) {
			maximumLevelNestingConditionDescriptors = newValue;
			logDebug("New value for maximumLevelNestingConditionDescriptors : "
					+ maximumLevelNestingConditionDescriptors);
		}
	}

	/**
	 * @return the sequence registry.
	 */
	private SequenceRegistry getSequenceRegistry() {
		return registry instanceof SequenceRegistry ? (SequenceRegistry) registry : null;
	}

	private LogicalCondition getLogicalCondition(ConditionDescriptor descriptor, int levelNesting,
			String automationUID) {

		// The limit is read once, so the whole check in this call uses one value.
		final int maximumNumber = maximumNumberConditionDescriptors;

		final Map<String, Collection<ConditionDescriptor>> mapConditionDescriptors = descriptor
				.getConfigurationConditions();

		// Children from all keys are merged into a HashSet, so descriptors equal under equals
		// count once. For example, the same descriptor listed under two keys counts as one.
		final Collection<ConditionDescriptor> conditionDescriptors = new HashSet<>();

		for (Collection<ConditionDescriptor> descriptors : mapConditionDescriptors.values()) {
			conditionDescriptors.addAll(descriptors);
		}

		// The count check runs before the LogicalCondition is constructed, so a too-large set of
		// children stops construction.
		verifyConditionsCount(conditionDescriptors, levelNesting, maximumNumber, true, automationUID);

		// The condition receives the original descriptor, not the merged set used for the count.
		return new LogicalCondition(descriptor, getSequenceRegistry(), levelNesting, automationUID);
	}

	@Override
	public List<ConditionType> getConditionTypes() {
		return CONDITION_TYPES;
	}

	@Override
	public List<String> getConfigurationMetadata(ConditionType conditionType) {

		final List<String> result;

		// Follows getCondition's cases, but an unlisted type falls back to the superclass here,
		// where getCondition throws.
		switch (conditionType) {
			case VARIABLE_CONDITION:
				result = VariableCondition.getConfigurationMetadata();
				break;
			case DEVICE_CONDITION:
				result = DeviceCondition.getConfigurationMetadata();
				break;
			case LOGICAL_CONDITION:
				result = LogicalCondition.getConfigurationMetadata();
				break;
			case HOMESTATUS_CONDITION:
				result = HomeStatusCondition.getConfigurationMetadata();
				break;
			case KNX:
				result = KnxCondition.getConfigurationMetadata();
				break;
			case MEASURE_CONDITION:
				result = MeasureCondition.getConfigurationMetadata();
				break;
			case TIME_CONDITION:
				result = TimeCondition.getConfigurationMetadata();
				break;
			case DATE_CONDITION:
				result = DateCondition.getConfigurationMetadata();
				break;
			default:
				result = super.getConfigurationMetadata(conditionType);
		}

		return result;
	}

}
