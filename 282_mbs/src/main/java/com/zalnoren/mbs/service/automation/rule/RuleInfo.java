package com.zalnoren.mbs.service.automation.rule;

/**
 * Instances of this interface associate a condition and a command within a rule.
 * 
 */
public interface RuleInfo {
	
	/**
	 * Returns the condition type part of this RuleInfo


	 * @return the condition type part of this ruleInfo
	 */
	public String getConditionType();

	
	/**
	 * Returns the condition id part of this RuleInfo


	 * @return the condition ID part of this ruleInfo
	 */
	public String getConditionId();

	
	/**
	 * Returns the command type part of this RuleInfo


	 * @return the command type part of this ruleInfo
	 */
	public String getCommandType();

	
	/**
	 * Returns the command id part of this RuleInfo


	 * @return the command id part of this ruleInfo
	 */
	public String getCommandId();
	
	
	/** Returns the id of this rule
	 * 
	 * @return the id of this rule
	 */
	public String getRuleId();
	
	/**
	 * Whether this rule is currently active. 
	 * 
	 * @return true if this rule is currently active, false if inactive
	 */
	public boolean isActive();
	
	/**
	 * Sets whether this rule is active.
	 * 
	 * @param active whether this rule is active.

	 */
	public void setActive(boolean active);
}
