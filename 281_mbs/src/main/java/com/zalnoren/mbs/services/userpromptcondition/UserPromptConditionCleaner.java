package com.zalnoren.mbs.services.userpromptcondition;

/**
 * Cleaner of internal UserPromptCondition static variables. 
 */
public interface UserPromptConditionCleaner {
	/**
	 * Resets shared static state held between prompts.
	 */
	public void clear();

}
