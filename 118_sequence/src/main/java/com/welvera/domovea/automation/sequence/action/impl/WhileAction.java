/*
 * Turns a while step of a sequence into automation rules. The constructor rejects descriptors that
 * lack a "conditions" or "actions" entry, so the later methods read both entries without checking
 * for a missing map. getCorrespondingSmartHome asks the rule sequence wrapper for a conditional
 * connector built from the conditions. It then builds nested rules for the actions, started by the
 * connector's true-branch triggers and ending in its connector actions. Counting, validation and
 * type lookups walk the same two entries, combining this action's own result with its nested
 * descriptors.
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
 * Action for {@link ActionType#WHILE}.
 * <br/><br/>
 * 
 * Needs the following properties :
 * <ul>
 * <li>conditions : {@link Collection} of {@link ConditionDescriptor}.</li>
 * <li>actions : {@link Collection} of {@link ActionDescriptor}.</li>
 * </ul>
 */
public class WhileAction extends AbstractAction {
	
	public static final String MODULE_TYPE_CORRESPONDING = "NoCorrespondingAction";
	
	
	/**
	 * Fails fast with IllegalArgumentException when either configuration map is null or lacks its
	 * key; a present key with a null collection still passes this check.
	 */
	public WhileAction(final ActionDescriptor descriptor,
					   final SequenceRegistry sequenceRegistry,
					   final int levelNesting,
					   final String automationUID) {
		
		super(descriptor,
			  ActionType.WHILE,
			  MODULE_TYPE_CORRESPONDING,
			  sequenceRegistry,
			  levelNesting,
			  false,
			  automationUID);
		
		//verify if it is possible to create the configuration
		final Map<String, Collection<ConditionDescriptor>> configurationConditions = descriptor.getConfigurationConditions();
				
		if(configurationConditions==null || !configurationConditions.containsKey("conditions")){
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(getClass(), "conditions"));
		}
		
		final Map<String, Collection<ActionDescriptor>> configurationActions = descriptor.getConfigurationActions();
		
		if(configurationActions==null || !configurationActions.containsKey("actions")){
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(getClass(), "actions"));
		}
							
	}

	
	
	/**
	 * Returns a map with up to three categories: RULE is always present, while ACTION and
	 * TRIGGER_CONNECTOR appear only when the connector supplies ACTION_CONNECTOR or
	 * TRIGGER_CONDITION_FALSE.
	 */
	public Map<Category, List<?>> getCorrespondingSmartHome() {
		
		final Map<Category, List<?>> result= new EnumMap<Category, List<?>>(Category.class);
		
		final Map<String, Collection<ConditionDescriptor>> configurationConditions = descriptor.getConfigurationConditions();
		final Collection<ConditionDescriptor> conditions = configurationConditions.get("conditions");
		
		final RuleSequenceWrapper ruleSequenceWrapper=getRuleSequenceWrapper();
		
		/*************************************/
		/***        Connectors               ***/
		/*************************************/
		
		final Map<Category, List<?>> connector = ruleSequenceWrapper != null ?
				ruleSequenceWrapper.getConditionalConnector(conditions, automationUID) :	
					null;
		
		// Both stay null when there is no RuleSequenceWrapper or the connector lacks the key, and
		// getRules then receives nulls for them.
		List<Trigger> triggersConnectorInTrue=null;
		List<Action> actionsConnector=null;
		
		if(connector != null){
			if(connector.containsKey(Category.ACTION_CONNECTOR)){
				// The same list is both returned under ACTION and passed as the outgoing actions
				// of the nested rules, so those rules end by reaching the connector actions.
				actionsConnector=(List<Action>)connector.get(Category.ACTION_CONNECTOR);//add corresponding actions
				result.put(Category.ACTION, actionsConnector);
			}
			
			if(connector.containsKey(Category.TRIGGER_CONDITION_TRUE)){
				triggersConnectorInTrue=(List<Trigger>)connector.get(Category.TRIGGER_CONDITION_TRUE);
			}
			
			// The false-branch triggers leave this action as TRIGGER_CONNECTOR, giving whatever
			// follows the while a place to attach once the conditions no longer hold.
			if(connector.containsKey(Category.TRIGGER_CONDITION_FALSE)){
				result.put(Category.TRIGGER_CONNECTOR, connector.get(Category.TRIGGER_CONDITION_FALSE));
			}
		}

		
		List<Rule> rules= new ArrayList<Rule>();
		rules.addAll(getRulesTrue(triggersConnectorInTrue,
								  actionsConnector));
		
		
		result.put(Category.RULE, rules);
		
		return result;
	}
	
	/**
	 * Passes null as the third argument and the "actions" collection to getRules, with the
	 * true-branch triggers as entry and the connector actions as exit; a null or empty result
	 * yields an empty list.
	 */
	private List<Rule> getRulesTrue(List<Trigger> triggersConnectorIn,
									List<Action> actionsConnectorsOut){
		
		List<Rule> result=new ArrayList<Rule>();
		
		// rules executing the nested actions when the conditions are true
		final Map<String, Collection<ActionDescriptor>> configurationActions = descriptor.getConfigurationActions();
		final Collection<ActionDescriptor> actions = configurationActions.get("actions");
		List<Rule> rules=getRules(triggersConnectorIn, actionsConnectorsOut, null, actions);
		
		if(rules != null && !rules.isEmpty()) result.addAll(rules);
		
		return result;
	}

	
	public int getActionCount(){
		
		// Starts at 1 for this action itself; if the nested actions count as 3, the result is 4.
		int count = 1;
		
		final Map<String, Collection<ActionDescriptor>> configurationActions = descriptor.getConfigurationActions();
		
		count+=getActionCount(configurationActions.get("actions"));
				
		return count;

	}
	

    @Override
    public List<String> getUIDsToVerifyForValidation(){
    	
    	// Joins the UIDs from the conditions and from the nested actions without removing
    	// duplicates, conditions first.
    	final List<String> result=new ArrayList<String>();
    	
    	final Map<String, Collection<ConditionDescriptor>> configurationConditions = descriptor.getConfigurationConditions();
    	final Map<String, Collection<ActionDescriptor>> configurationActions = descriptor.getConfigurationActions();
    	
    	result.addAll(getUIDsToVerifyForValidationForConditions(configurationConditions.get("conditions")));
    	result.addAll(getUIDsToVerifyForValidationForActions(configurationActions.get("actions")));
    	
    	return result;
    	
    }
    
    
    private RuleSequenceWrapper getRuleSequenceWrapper(){
    	// Any other wrapper type, or none, gives null, which makes getCorrespondingSmartHome skip
    	// the connector entirely.
    	return ruleWrapper instanceof RuleSequenceWrapper ? (RuleSequenceWrapper) ruleWrapper : null; 
    }
	
    
	/**
	 * Builds a new list on each call, holding the two keys the constructor requires.
	 */
	public static final List<String> getConfigurationMetadata(){
		
		final List<String> configurationMetadata= new ArrayList<String>();
				
		configurationMetadata.add("conditions");
		configurationMetadata.add("actions");	
		
		return configurationMetadata;
		
	}

	/**
	 * Returns a new empty list each time; the UIDs this action depends on are gathered by
	 * getUIDsToVerifyForValidation from its conditions and nested actions.
	 */
	protected List<String> getUIDsToVerify() {
		return new ArrayList<String>();
	}


	/**
	 * Return true if current conditions or nested conditions have the provided {@link ConditionType}.
	 * 
	 * @param conditionType
	 * the {@link ConditionType} to search in conditions of this sequence.
	 * 
	 * @return
	 * true if current conditions or nested conditions have the provided {@link ConditionType}, false otherwise.
	 * 
	 */
	public boolean hasCondition(ConditionType conditionType){

		// The "conditions" key is guaranteed by the constructor, so this get never fails on a null
		// map.
		final Map<String, Collection<ConditionDescriptor>> configurationConditions = descriptor.getConfigurationConditions();

		return hasCondition(configurationConditions.get("conditions"), conditionType);
			
	}
	
	
	/**
	 * Return true if current actions or nested actions have the provided {@link ActionType}.
	 * 
	 * @param actionType
	 * the {@link ActionType} to search in actions of this sequence.
	 * 
	 * @return
	 * true if current actions or nested actions have the provided {@link ActionType}, false otherwise.
	 * 
	 */
	@Override
	public boolean isOrHasAction(ActionType actionType){
		
		// Checks this action through the superclass first, then searches the nested "actions"
		// descriptors, so a nested while also matches ActionType.WHILE.
		final Map<String, Collection<ActionDescriptor>> configurationActions = descriptor.getConfigurationActions();
		
		final Collection<ActionDescriptor> descriptors=configurationActions.get("actions");
		
		return super.isOrHasAction(actionType) || isOrHasAction(actionType, descriptors);
		
	}
			
	
}
