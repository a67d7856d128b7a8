package com.welvera.domovea.automation.sequence.services.impl;

import com.google.common.collect.Iterables;
import com.welvera.domovea.automation.commons.action.Action;
import com.welvera.domovea.automation.commons.condition.Condition;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.services.ConditionWrapper;
import com.welvera.domovea.automation.commons.services.impl.AbstractActionWrapper;
import com.welvera.domovea.automation.sequence.action.impl.AssignmentVariableAction;
import com.welvera.domovea.automation.sequence.action.impl.DelayAction;
import com.welvera.domovea.automation.sequence.action.impl.DeviceAction;
import com.welvera.domovea.automation.sequence.action.impl.DialogOkAction;
import com.welvera.domovea.automation.sequence.action.impl.DialogOkCancelAction;
import com.welvera.domovea.automation.sequence.action.impl.DialogYesNoAction;
import com.welvera.domovea.automation.sequence.action.impl.ExportMeasuresAction;
import com.welvera.domovea.automation.sequence.action.impl.HomeItemGroupAction;
import com.welvera.domovea.automation.sequence.action.impl.IfAction;
import com.welvera.domovea.automation.sequence.action.impl.KnxAction;
import com.welvera.domovea.automation.sequence.action.impl.MathematicalOperationAction;
import com.welvera.domovea.automation.sequence.action.impl.NotificationAction;
import com.welvera.domovea.automation.sequence.action.impl.SequenceAction;
import com.welvera.domovea.automation.sequence.action.impl.StopAction;
import com.welvera.domovea.automation.sequence.action.impl.StringOperationAction;
import com.welvera.domovea.automation.sequence.action.impl.WhileAction;
import com.welvera.domovea.automation.sequence.condition.impl.AbstractGenericScriptCondition;
import com.welvera.domovea.automation.sequence.services.ActionSequenceWrapper;
import com.welvera.domovea.automation.sequence.services.ConditionSequenceWrapper;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;
import com.welvera.domovea.automation.sequence.services.config.SequenceConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * Maps action descriptors to concrete sequence action classes and publishes the list of action
 * types offered for sequences.
 */
public class ActionSequenceWrapperImpl extends AbstractActionWrapper implements ActionSequenceWrapper {

	/**
	 * Holds 17 types in the order added below and is returned as is by getActionTypes, so every
	 * caller gets the same list instance. HOMESTATUS and TARIFF appear here, but getAction passes
	 * them to the inherited default branch.
	 */
	static final List<ActionType> ACTION_TYPES;
	static {
		final List<ActionType> actionTypes = new ArrayList<>();

		actionTypes.add(ActionType.DELAY);
		actionTypes.add(ActionType.IF);
		actionTypes.add(ActionType.STOP);
		actionTypes.add(ActionType.WHILE);
		actionTypes.add(ActionType.DEVICE_OPERATION);
		actionTypes.add(ActionType.SEQUENCE_OPERATION);
		actionTypes.add(ActionType.MATHEMATICAL_OPERATION);
		actionTypes.add(ActionType.HOMESTATUS);
		actionTypes.add(ActionType.KNX);
		actionTypes.add(ActionType.NOTIFICATION);
		actionTypes.add(ActionType.TARIFF);
		actionTypes.add(ActionType.EXPORT_MEASURES);
		actionTypes.add(ActionType.DIALOG_OK);
		actionTypes.add(ActionType.DIALOG_OK_CANCEL);
		actionTypes.add(ActionType.DIALOG_YES_NO);
		actionTypes.add(ActionType.HOMEITEM_GROUP_OPERATION);
		actionTypes.add(ActionType.ASSIGNMENT_VARIABLE_ACTION);

		ACTION_TYPES = new ArrayList<>(actionTypes);
	}

	/**
	 * Constructor.
	 * 
	 * @param sequenceRegistry
	 *            SequenceRegistry
	 */
	public ActionSequenceWrapperImpl(SequenceRegistry sequenceRegistry) {
		super(sequenceRegistry);
		// The limits are set through inherited setters at construction, to 4 nesting levels and
		// 100 descriptors, and are not read again from configuration in this class.
		setMaximumLevelNestingActionDescriptors(SequenceConfig.MAXIMUM_LEVEL_NESTING_ACTION_DESCRIPTORS);
		setMaximumNumberActionDescriptors(SequenceConfig.MAXIMUM_NUMBER_ACTION_DESCRIPTORS);
	}

	@Override
	public Action getAction(ActionDescriptor descriptor, int levelNesting, String automationUID) {

		// Logging comes before the null check, so a null descriptor is still logged, with a
		// placeholder, before the exception.
		logDebug(ActionSequenceWrapperImpl.class + " getAction starting : "
				+ (descriptor != null ? descriptor.toString() : "[descriptor is null]") + ", level of nesting : "
				+ levelNesting + ", automation UID : " + automationUID);

		if (descriptor == null) {
			throw new IllegalArgumentException(
					"'descriptor' can not be null.");
		}

		Action action;

		// Each concrete action gets the registry as a SequenceRegistry, or null when the registry
		// is of another type, plus the nesting level and UID unchanged. No nesting limit is
		// checked here, unlike getCondition. A descriptor with a null type makes the enum switch
		// throw NullPointerException.
		switch (descriptor.getType()) {
			case IF:
				action = new IfAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case WHILE:
				action = new WhileAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case DELAY:
				action = new DelayAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case STOP:
				action = new StopAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case DEVICE_OPERATION:
				action = new DeviceAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case SEQUENCE_OPERATION:
				action = new SequenceAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case MATHEMATICAL_OPERATION:
				action = new MathematicalOperationAction(descriptor, getSequenceRegistry(), levelNesting,
						automationUID);

				break;
			case KNX:
				action = new KnxAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case NOTIFICATION:
				action = new NotificationAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case EXPORT_MEASURES:
				action = new ExportMeasuresAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case DIALOG_OK:
				action = new DialogOkAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case DIALOG_OK_CANCEL:
				action = new DialogOkCancelAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case DIALOG_YES_NO:
				action = new DialogYesNoAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case HOMEITEM_GROUP_OPERATION:
				action = new HomeItemGroupAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case ASSIGNMENT_VARIABLE_ACTION:
				action = new AssignmentVariableAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			case STRING_OPERATION:
				action = new StringOperationAction(descriptor, getSequenceRegistry(), levelNesting, automationUID);

				break;
			default:
				// Types without a case here, such as HOMESTATUS and TARIFF from ACTION_TYPES, are
				// built by the inherited wrapper.
				action = super.getAction(descriptor, levelNesting, automationUID);

		}

		logDebug(ActionSequenceWrapperImpl.class + " getAction will return : " + action.toString());
		logDebug(ActionSequenceWrapperImpl.class + " getAction finished");

		return action;

	}

	@Override
	public org.eclipse.smarthome.automation.Action getConditionalEventAction(
			Collection<ConditionDescriptor> conditionsDescriptor, String eventTopicTrue, String eventTopicFalse,
			String automationUID) {

		// Stays empty when there is no sequence condition wrapper, when the descriptors are null,
		// or when the built condition is not script-based; the action is still created with an
		// empty condition.
		String conditionScript = "";

		final ConditionSequenceWrapper conditionWrapper = getConditionSequenceWrapper();

		if (conditionWrapper != null && conditionsDescriptor != null) {

			ConditionDescriptor conditionDescriptor;

			// One descriptor is used directly. Any other count, including zero, is combined into
			// one AND logical descriptor: three descriptors become a single LOGICAL_CONDITION
			// holding all three under "conditions".
			if (conditionsDescriptor.size() == 1) {

				conditionDescriptor = Iterables.get(conditionsDescriptor, 0);

			} else {
				// build logical condition
				conditionDescriptor = conditionWrapper.buildLogicalConditionDescriptor(conditionsDescriptor);
			}

			// The combined condition is built at nesting level 1, so with the default limit of 3
			// its children may nest two more levels.
			final Condition condition = conditionWrapper.getCondition(conditionDescriptor, 1, automationUID);

			// Only script-based conditions can supply source text; for any other condition the
			// script stays empty.
			if (condition instanceof AbstractGenericScriptCondition) {
				conditionScript = ((AbstractGenericScriptCondition) condition).getSource();
			}
		}

		// A random UUID is used each time, so two calls with identical inputs still produce
		// actions with different UIDs.
		final String uid = "action-" + UUID.randomUUID();
		// The condition script and both event topics go into a plain string map; null topics are
		// stored as null values.
		final Map<String, String> configuration = new HashMap<>();
		configuration.put("condition", conditionScript);
		configuration.put("eventTopicTrue", eventTopicTrue);
		configuration.put("eventTopicFalse", eventTopicFalse);

		// The configuration map is wrapped unmodifiable before being handed to the Configuration,
		// and the action type UID is fixed to "domovea.ConditionalEventAction".
		return new org.eclipse.smarthome.automation.Action(uid, "domovea.ConditionalEventAction",
				new Configuration(Collections.unmodifiableMap(configuration)), null);

	}

	/**
	 * Method is not sync.
	 * 
	 * @return the condition sequence wrapper.
	 */
	private ConditionSequenceWrapper getConditionSequenceWrapper() {
		// Returns null when the registry's condition wrapper is some other implementation;
		// getConditionalEventAction then falls back to an empty condition script.
		final ConditionWrapper wrapper = registry.getConditionWrapper();
		return wrapper instanceof ConditionSequenceWrapper ? (ConditionSequenceWrapper) wrapper : null;
	}

	private SequenceRegistry getSequenceRegistry() {
		// A null result here is passed straight into every action constructor in getAction.
		return registry instanceof SequenceRegistry ? (SequenceRegistry) registry : null;
	}

	/**** CONFIGURATION ****/

	@Override
	public List<ActionType> getActionTypes() {
		// Returns the shared static list itself rather than a copy.
		return ACTION_TYPES;
	}

	@Override
	public List<String> getConfigurationMetadata(ActionType actionType) {

		final List<String> result;

		// Follows the same dispatch as getAction, and each action class supplies its own static
		// metadata list. A null actionType makes the switch throw NullPointerException.
		switch (actionType) {
			case IF:
				result = IfAction.getConfigurationMetadata();

				break;
			case WHILE:
				result = WhileAction.getConfigurationMetadata();

				break;
			case DELAY:
				result = DelayAction.getConfigurationMetadata();

				break;
			case STOP:
				result = StopAction.getConfigurationMetadata();

				break;
			case DEVICE_OPERATION:
				result = DeviceAction.getConfigurationMetadata();

				break;
			case SEQUENCE_OPERATION:
				result = SequenceAction.getConfigurationMetadata();

				break;
			case MATHEMATICAL_OPERATION:
				result = MathematicalOperationAction.getConfigurationMetadata();

				break;
			case KNX:
				result = KnxAction.getConfigurationMetadata();

				break;
			case NOTIFICATION:
				result = NotificationAction.getConfigurationMetadata();

				break;
			case EXPORT_MEASURES:
				result = ExportMeasuresAction.getConfigurationMetadata();

				break;
			case DIALOG_OK:
				result = DialogOkAction.getConfigurationMetadata();

				break;
			case DIALOG_OK_CANCEL:
				result = DialogOkCancelAction.getConfigurationMetadata();

				break;
			case DIALOG_YES_NO:
				result = DialogYesNoAction.getConfigurationMetadata();

				break;
			case HOMEITEM_GROUP_OPERATION:
				result = HomeItemGroupAction.getConfigurationMetadata();

				break;
			case ASSIGNMENT_VARIABLE_ACTION:
				result = AssignmentVariableAction.getConfigurationMetadata();

				break;
			case STRING_OPERATION:
				result = StringOperationAction.getConfigurationMetadata();

				break;
			default:
				// Types without a case here get their metadata from the inherited wrapper,
				// matching the fallback in getAction.
				result = super.getConfigurationMetadata(actionType);
		}

		return result;

	}
}
