/*
 * Holds the configuration keys shared by notification actions, covering content, priority,
 * delivery types, attachments, variables, recipients, a timeout and an automation UID. Its
 * constructor is protected rather than private so that NotificationWithAnswerActionConfiguration
 * can extend it. Through that subclass, DialogYesNoActionConfiguration inherits every key declared
 * here.
 */
package com.welvera.domovea.automation.sequence.action;

import com.welvera.domovea.automation.commons.action.UsingVariableActionConfiguration;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class NotificationActionConfiguration extends UsingVariableActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_AUTOMATION_UID           =  "automationUID";
    public static final String CONFIGURATION_PROPERTY_SUBJECT                  =  "subject";
    public static final String CONFIGURATION_PROPERTY_TEXT                     =  "text";
    public static final String CONFIGURATION_PROPERTY_PRIORITY                 =  "priority";
    public static final String CONFIGURATION_PROPERTY_TYPES                    =  "notificationTypes";
    public static final String CONFIGURATION_PROPERTY_ATTACHMENTS              =  "attachments";
    public static final String CONFIGURATION_PROPERTY_VARIABLES                =  "variables";
    public static final String CONFIGURATION_PROPERTY_RECIPIENTS               =  "recipients";
    /**
     * The subclass adds "timeoutAction" and "topicTimeoutAction" keys alongside this one.
     */
    public static final String CONFIGURATION_PROPERTY_TIME_OUT                 =  "timeout";

    @CoverageIgnore(reason="trivial")
    protected NotificationActionConfiguration()
    {}
}
