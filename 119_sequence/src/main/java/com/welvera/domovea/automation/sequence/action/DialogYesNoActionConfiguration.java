/*
 * Adds one action-list key for the yes answer and one for the no answer on top of the
 * notification-with-answer keys it inherits. The private constructor blocks instantiation and
 * subclassing from outside.
 */
package com.welvera.domovea.automation.sequence.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class DialogYesNoActionConfiguration extends NotificationWithAnswerActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_ACTIONS_YES   =  "actionsYes";
    public static final String CONFIGURATION_PROPERTY_ACTIONS_NO    =  "actionsNo";

    @CoverageIgnore(reason="trivial")
    private DialogYesNoActionConfiguration()
    {}
}
