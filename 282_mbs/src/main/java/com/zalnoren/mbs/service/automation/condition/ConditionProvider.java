package com.zalnoren.mbs.service.automation.condition;

/**
 * This interface is used for registering conditions as services. The base topic
 * to which every condition should be bound is represented by the constant
 * TOPIC_PREFIX. The actual topic on which the condition is posted is constructed
 * by appending the condition id to the base TOPIC_PREFIX.
 * 
 */
public interface ConditionProvider {
	
	/**
	 * The base topic used for conditions.
	 */
	public static final String TOPIC_PREFIX = "com/zalnoren/mbs/automation/condition/";

	/**
	 * Event property containing the type of the condition provider
	 */
	public static final String CONDITION_TYPE = "condition_type";
	
	/**
	 * Event property containing the id of the condition
	 */
	public static final String CONDITION_ID = "condition_id";
	
	/**
	 * Lists condition IDs known by this condition provider
	 */
	public String[] listConditionIDs();	
							
}
