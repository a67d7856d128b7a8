package com.zalnoren.mbs.service.automation.rule.spi;

import com.zalnoren.mbs.service.automation.rule.RuleInfo;

/**
 * Defines methods to create, delete and retrieve rules. The result is a set of
 * RuleInfo objects, which are sorted and grouped depending on their
 * ruleId.
 * 
 *
 */

public interface RuleStore {

	/**
	 * The topic where the events that are to be consumed by rule store implementations reside. 
	 * The rule stores register with the event admin additional properties (<code>add</code> and
	 * and <code>remove</code>), which constitute filters to the condition types sent by the condition 
	 * provider. Therefore the event will be sent to a RuleStore  only if the 
	 * "condition_type" explicitly matches a condition type the RuleStore is 
	 * interested it.
	 * 
	 * <pre>
	 * 	- COND_TYPE 
	 * 
	 * 	- REMOVE_RULE_COND_TYPE :the condition type of thecondition which provides the updated set of
	 * 		rules without the removed rule
	 * 
	 * 	- RULE_ID: id of the rule
	 * 
	 * 	- A RuleStore may want to be notified on conditions other than the one it "generates".
	 * </pre>
	 */
		
	public static final String RULE_STORE_TOPIC = "com/zalnoren/mbs/automation/rule/store";
	
	/**
	 * The "add" property of the RuleStore service specifies which conditions 
	 * will trigger the "CRUD" operations over the rules. If this property is 
	 * not specified, the default value for it is the last condition.
	 */
	public static final String PROP_ADD_CONDITION_TYPES = "add";
	
	/**
	 * The "remove" property of the RuleStore service specifies which conditions 
	 * should lead to a "CRUD" operation on the rules. If not specified, the default value for it
	 * is the next to last condition.
	 */
	public static final String PROP_REMOVE_CONDITION_TYPES = "remove";		
	
	/**
	 * Creates a rule with an id <code>ruleId</code>.
	 * 
	 * @param ruleId the id of the new rule to be created
	 * @param cType condition type
	 * @param cId condition id
	 * @param cmdType command type
	 * @param cmdId command id
	 * @return a <code>RuleInfo</code> object
	 */
	public RuleInfo createRule(String ruleId, String cType, String cId, String cmdType, String cmdId);
		
	
	/**
	 * @param ruleId the id of the rule to be retrieved
	 * @return a <code>RuleInfo</code> that corresponds to the rule with the specified id
	 */
	public RuleInfo getRule(String ruleId);	
	
	
	/**
	 * @param condType the condition type
	 * @param cmdType the command type 


	 * @return a list with all rules for the specified condition type. If condition type is <code>null</code>,
	 * the whole list of rules is "dumped". The same is valid for the <code>cmdType</code> parameter.
	 */
	public Object getRules(String condType, String cmdType);
	
	 /**
	  * Updates the rule matching the unique id of the <code>rule</code>. This method is invoked by the 
	  * <code>RuleManager</code> when its state changes (public void setActive(String, boolean)). 	   
	  * If not found as a persistent rule, the rule will be saved as transient. If the status is changed in persistent
	  * store the transient rules will not be invlidated. After that is discovered that the rule is persistent,
	  * this method should return the cType, which "generates" the rule. In this way the <code>RuleManager</code>
	  * shall determine which rules are transient.
	 * 
	 * @param rule a RuleInfo which identifies the rule in whose state has been changed
	 * @return the cType "generating" the rule 
	 */

	public String setRule(RuleInfo rule);
	
	
	 /**
	 * Removes the rule identified by the <code>rule</code> parameter. The 
	 * rule's uniqueness is identified by its ruleID. If the rule is transient, it should not be removed.
	 * 
	 * @param rule a RuleInfo which identifies the rule that is to be removed
	 */
	public void removeRule(RuleInfo rule);
}
