package com.zalnoren.mbs.services.userpromptcondition;

/**
 * User prompt condition answers customizer. Allows the extension of allowed answers to user prompt.
 */
public interface UserPromptConditionAnswerCustomizer {
	/**
	 * Each flag says whether that kind of answer may appear among the answers returned.
	 */
	public int[] getPossibleAnswers(boolean sessionAllowed, boolean oneShotAllowed, boolean blanketAllowed);
	/**
	 * Returns an index into possibleAnswers rather than an answer value.
	 */
	public int getDefaultAnswerPosition(int[] possibleAnswers, int defaultAnswer,
            boolean sessionAllowed, boolean oneShotAllowed, boolean blanketAllowed);
}
