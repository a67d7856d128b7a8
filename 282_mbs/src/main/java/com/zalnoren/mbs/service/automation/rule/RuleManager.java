package com.zalnoren.mbs.service.automation.rule;

import org.osgi.service.event.EventHandler;

/** 
 * Defines methods to create, delete and retrieve a rule by its id. Also ways
 * of retrieving lists of all known rules and their activation and deactivation
 * are defined.
 *
 */
public interface RuleManager extends EventHandler {
	/**
	 * A topic on which a "rule_manager" can send a notification when a rule
	 * activation or deactivation occurs. 
	 * 
	 * When a rule is activated, if all of its conditions are <code>true</code>,
	 * The command should be executed.
	 * 
	 * The event that should be sent in this case is of the form <code>{rule_manager = 
	 * <objectRepresentingTheRuleManager>, rule_id = <theId>, is_active = <true/false></code>
	 */

	public static final String TOPIC_RULE_STATUS = "com/zalnoren/mbs/automation/rule/status";

	/**
	 * The boolean property indicating that the rule is active or not.
	 */
	public static final String PROP_IS_ACTIVE = "is_active";	
	
	
	/**
	 * Creates a rule with an id <code>ruleId</code>.
	 * 
	 * @param ruleId the id of the new rule
	 * @param cType condition type
	 * @param cId condition id
	 * @param cmdType command type
	 * @param cmdId command id
	 */
	public void createRule(String ruleId, String cType, String cId, String cmdType, String cmdId);
		
	/**
	 * @param ruleId the id of the rule that is to be retrieved
	 * @return a RuleInfo object that describes the rule identified by <code>ruleId</code>
	 */
	public RuleInfo getRule(String ruleId);	
	
	
	/**
	 * @param ruleID the id of the rule whose state is specified
	 * @param active <code>true</code> if the rule is active, <code>false</code> otherwise
	 * 
	 */
	public void setActive(String ruleID, boolean active);
	
	
	/**
	 * Removes the rule(s) with the specified ID
	 * @param ruleID the id of the rule that is to be removed
	 * 
	 */
	public void removeRule (final String ruleID);
	
	/**
	 * This method lists IDs of all the rules this RuleManages knows about.
	 * 
	 * @return a list of all known rules
	 */
	public String[] listRuleIDs();	
}
