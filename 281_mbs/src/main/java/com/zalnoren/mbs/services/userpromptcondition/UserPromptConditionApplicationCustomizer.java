/*
 * Declares the callbacks a pluggable application customizer supplies: resolving applications from
 * caller classes, naming them, giving their user interaction and handle PID, and accepting an
 * application listener.
 */
package com.zalnoren.mbs.services.userpromptcondition;

import com.zalnoren.mbs.services.userinteraction.UserInteraction;

public interface UserPromptConditionApplicationCustomizer {
    public Object[] getApplications(UserPromptConditionCustomizerContext context, Class[] classContext);
    public String getLocalizedApplicationName(UserPromptConditionCustomizerContext conditionInfo);
    public UserInteraction getUserInteraction(UserPromptConditionCustomizerContext conditionInfo);
    public void setUPCApplicationListener(UserPromptConditionApplicationListener upcApplicationListener);
	public String getApplicationHandlePid(UserPromptConditionCustomizerContext conditionInfo);
}
