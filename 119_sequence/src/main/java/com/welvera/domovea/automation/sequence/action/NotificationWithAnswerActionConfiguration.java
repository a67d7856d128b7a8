/*
 * Extends the notification keys with keys for handling answers: a timeout action, plus one topic
 * key for each of yes, no, ok, cancel and timeout. The protected constructor lets
 * DialogYesNoActionConfiguration build on this class while keeping it from being instantiated
 * outside its package and subclasses.
 */
package com.welvera.domovea.automation.sequence.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class NotificationWithAnswerActionConfiguration extends NotificationActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_TIME_OUT_ACTION                   =  "timeoutAction";
    public static final String CONFIGURATION_PROPERTY_TOPIC_YES_ACTION                  =  "topicYesAction";
    public static final String CONFIGURATION_PROPERTY_TOPIC_NO_ACTION                   =  "topicNoAction";
    public static final String CONFIGURATION_PROPERTY_TOPIC_OK_ACTION                   =  "topicOkAction";
    public static final String CONFIGURATION_PROPERTY_TOPIC_CANCEL_ACTION               =  "topicCancelAction";
    public static final String CONFIGURATION_PROPERTY_TOPIC_TIME_OUT_ACTION             =  "topicTimeoutAction";

    @CoverageIgnore(reason="trivial")
    protected NotificationWithAnswerActionConfiguration()
    {}
}
