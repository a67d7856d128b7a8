/*
 * Turns an IF step of a sequence into smart-home rules, and is used through
 * getCorrespondingSmartHome. The constructor requires the "conditions", "actionsTrue" and
 * "actionsFalse" entries, and every later method reads them without null checks. When the
 * inherited ruleWrapper is a RuleSequenceWrapper, it supplies an incoming conditional connector,
 * whose true and false triggers start each branch's rules, and an outgoing connector, whose
 * actions are passed to both branches. Counting, validation UIDs and the condition and action-type
 * queries walk the same three entries.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.action.impl.AbstractAction;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.services.RuleSequenceWrapper;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.Trigger;

/**
 * <p>IfAction class.</p>
 *
 */
public class IfAction extends AbstractAction {
	
	/**
	 * Module type passed to the superclass; an IF step is represented through the rules built in
	 * getCorrespondingSmartHome rather than by a single module.
	 */
	static final String MODULE_TYPE_CORRESPONDING = "NoCorrespondingAction";
	
	/**
	 * <p>Constructor for IfAction.</p>
	 *
	 * @param descriptor a {@link com.welvera.domovea.automation.commons.descriptor.ActionDescriptor} object.
	 * @param sequenceRegistry a {@link com.welvera.domovea.automation.sequence.services.SequenceRegistry} object.
	 * @param levelNesting a int.
	 * @param automationUID a {@link java.lang.String} object.
	 */
	public IfAction(ActionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting, String automationUID) {
		super(descriptor, ActionType.IF, IfAction.MODULE_TYPE_CORRESPONDING, sequenceRegistry, levelNesting, false, automationUID);
		final Map<String, Collection<ConditionDescriptor>> configurationConditions = this.descriptor.getConfigurationConditions();
		// Runs after super has stored the descriptor, so this.descriptor is set; throwing here
		// stops construction. Only the presence of the key is checked, not that its collection is
		// non-null.
		if (configurationConditions == null || !configurationConditions.containsKey("conditions")){
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(this.getClass(), "conditions"));
		}
		final Map<String, Collection<ActionDescriptor>> configurationActions = this.descriptor.getConfigurationActions();
		if (configurationActions == null || !configurationActions.containsKey("actionsTrue")){
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(this.getClass(), "actionsTrue"));
		}
		// configurationActions is already known to be non-null from the check above, so only the
		// key is tested.
		if (!configurationActions.containsKey("actionsFalse")){
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(this.getClass(), "actionsFalse"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<Category, List<?>> getCorrespondingSmartHome() {
		// Keys are added only when a connector supplies them, except RULE, which is always set.
		Map<Category, List<?>> result = new EnumMap<Category, List<?>>(Category.class);
		
		final Map<String, Collection<ConditionDescriptor>> configurationConditions = this.descriptor.getConfigurationConditions();
		final Collection<ConditionDescriptor> conditions = configurationConditions.get("conditions");
		
		// Null when the wrapper is of another type; both connectors then stay null and each branch
		// is built with null triggers and null actions.
		final RuleSequenceWrapper ruleSequenceWrapper = this.getRuleSequenceWrapper();
		
		//get connectorIn
		final Map<Category, List<?>> connectorIn = ruleSequenceWrapper != null ? ruleSequenceWrapper.getConditionalConnector(conditions, automationUID) : null;
		
		//get connectorOut
		final Map<Category, List<?>> connectorOut = ruleSequenceWrapper != null ? ruleSequenceWrapper.getConnector(levelNesting, automationUID) : null;
		
		// get triggers and actions for the rules
		List<Trigger> triggersConnectorInTrue = null;
		// Both stay null when there is no incoming connector or it lacks the key, and getRules
		// then receives null.
		List<Trigger> triggersConnectorInFalse = null;
		if (connectorIn != null){
			// The incoming connector's action is exposed under ACTION.
			if (connectorIn.containsKey(Category.ACTION_CONNECTOR)){
				result.put(Category.ACTION, connectorIn.get(Category.ACTION_CONNECTOR));
			}
			if (connectorIn.containsKey(Category.TRIGGER_CONDITION_TRUE)){
				// Unchecked cast: connector values are List<?>, so this relies on the wrapper
				// storing Trigger lists under these keys.
				triggersConnectorInTrue = (List<Trigger>) connectorIn.get(Category.TRIGGER_CONDITION_TRUE);
			}
			if (connectorIn.containsKey(Category.TRIGGER_CONDITION_FALSE)){
				triggersConnectorInFalse = (List<Trigger>) connectorIn.get(Category.TRIGGER_CONDITION_FALSE);
			}
		}
		
		List<Action> actionsConnectorOut = null;
		if (connectorOut != null){
			if (connectorOut.containsKey(Category.ACTION_CONNECTOR)){
				// The same outgoing actions are handed to both branches.
				actionsConnectorOut = (List<Action>) connectorOut.get(Category.ACTION_CONNECTOR);
			}
			if (connectorOut.containsKey(Category.TRIGGER_CONNECTOR)){
				// The outgoing connector's trigger is exposed under TRIGGER_CONNECTOR.
				result.put(Category.TRIGGER_CONNECTOR, connectorOut.get(Category.TRIGGER_CONNECTOR));
			}
		}
		
		// True-branch rules come first. For example, two true-branch rules and one false-branch
		// rule give a RULE list of three, with the true ones first.
		List<Rule> rules = new ArrayList<Rule>();
		
		// rules for the true and false branches
		List<Rule> rulesTrue = this.getRulesTrue(triggersConnectorInTrue, actionsConnectorOut);
		rules.addAll(rulesTrue);
		List<Rule> rulesFalse = this.getRulesFalse(triggersConnectorInFalse, actionsConnectorOut);
		rules.addAll(rulesFalse);
		
		// Set even when both branches yield no rules, so callers always find a RULE key.
		result.put(Category.RULE, rules);
		return result;
	}
	
	/**
	 * Copies the inherited getRules result into a new list, so a null or empty result becomes an
	 * empty list and the caller can addAll without checks.
	 */
	private List<Rule> getRulesTrue(List<Trigger> triggersConnectorIn, List<Action> actionsConnectorsOut){
		List<Rule> result = new ArrayList<Rule>();
		
		final Map<String, Collection<ActionDescriptor>> configurationActions = this.descriptor.getConfigurationActions();
		final Collection<ActionDescriptor> actionsTrue = configurationActions.get("actionsTrue");
		
		List<Rule> rules = this.getRules(triggersConnectorIn, actionsConnectorsOut, null, actionsTrue);
		if (rules != null && !rules.isEmpty()){
			result.addAll(rules);
		}
		return result;
	}
	
	/**
	 * Mirrors getRulesTrue, using the false trigger and the actionsFalse descriptors.
	 */
	private List<Rule> getRulesFalse(List<Trigger> triggersConnectorIn, List<Action> actionsConnectorsOut){
		List<Rule> result = new ArrayList<Rule>();
		
		
		final Map<String, Collection<ActionDescriptor>> configurationActions = this.descriptor.getConfigurationActions();
		final Collection<ActionDescriptor> actionsFalse = configurationActions.get("actionsFalse");
		
		List<Rule> rules = this.getRules(triggersConnectorIn, actionsConnectorsOut, null, actionsFalse);
		if (rules != null && !rules.isEmpty()){
			result.addAll(rules);
		}
		return result;
	}
	
	/** {@inheritDoc} */
	public int getActionCount() {
		// Starts at 1 for the IF step itself, then adds each branch's count from the inherited
		// overload. For example, branches counting 2 and 3 give 6.
		int count = 1;
		final Map<String, Collection<ActionDescriptor>> configurationActions = this.descriptor.getConfigurationActions();
		count += getActionCount(configurationActions.get("actionsTrue"));
		count += getActionCount(configurationActions.get("actionsFalse"));
		return count;
	}
	
	/** 
	 * {@inheritDoc}
	 * <p>This method calls the super method to complete the list</p>
	 */
	@Override
	public List<String> getUIDsToVerifyForValidation() {
		// Relies on super returning a mutable list, since the UIDs from the conditions and both
		// branches are appended to it.
		List<String> result = super.getUIDsToVerifyForValidation();
		
		final Map<String, Collection<ConditionDescriptor>> configurationConditions = this.descriptor.getConfigurationConditions();
		final Map<String, Collection<ActionDescriptor>> configurationActions = this.descriptor.getConfigurationActions();
		
		// Get UIDs from Conditions
		result.addAll(getUIDsToVerifyForValidationForConditions(configurationConditions.get("conditions")));
		// Get UIDs from Actions
		result.addAll(getUIDsToVerifyForValidationForActions(configurationActions.get("actionsTrue")));
		result.addAll(getUIDsToVerifyForValidationForActions(configurationActions.get("actionsFalse")));
		
		return result;
	}
	
	private RuleSequenceWrapper getRuleSequenceWrapper(){
		// Returns null instead of failing when ruleWrapper is another type;
		// getCorrespondingSmartHome tests for that null.
		return (ruleWrapper instanceof RuleSequenceWrapper) ? (RuleSequenceWrapper) ruleWrapper : null;
	}

	
	/**
	 * <p>getConfigurationMetadata.</p>
	 *
	 * @return a {@link java.util.List} object.
	 */
	public final static List<String> getConfigurationMetadata(){
		// Lists the same three keys the constructor requires; a new list is built on each call.
		List<String> metadata = new ArrayList<String>();
		metadata.add("conditions");
		metadata.add("actionsTrue");
		metadata.add("actionsFalse");
		return metadata;
	}
	
	/** {@inheritDoc} */
	protected List<String> getUIDsToVerify() {
		// The IF step itself names no UID; its nested UIDs are gathered in
		// getUIDsToVerifyForValidation.
		return new ArrayList<String>();
	}

	/** {@inheritDoc} */
	public boolean hasCondition(ConditionType conditionType){
		final Map<String, Collection<ConditionDescriptor>> configurationConditions = this.descriptor.getConfigurationConditions();
		// Only the "conditions" entry is searched, through the inherited overload.
		return hasCondition(configurationConditions.get("conditions"), conditionType);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isOrHasAction(ActionType actionType){
		final Map<String, Collection<ActionDescriptor>> configurationActions = this.descriptor.getConfigurationActions();
		Collection<ActionDescriptor> descriptorsTrue = configurationActions.get("actionsTrue");
		Collection<ActionDescriptor> descriptorsFalse = configurationActions.get("actionsFalse");
		// Short-circuits left to right: this step's own type first, then the true branch, then the
		// false branch.
		return super.isOrHasAction(actionType) ||
				isOrHasAction(actionType, descriptorsTrue) || isOrHasAction(actionType, descriptorsFalse);
	}
	
}
