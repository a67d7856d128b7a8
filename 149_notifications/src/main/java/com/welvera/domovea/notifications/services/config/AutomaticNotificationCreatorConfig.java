/*
 * Declares the OSGi metatype configuration read by the notification admin component: a cap on
 * stored notifications, the cloud topic id, the email and push template ids, and a default
 * language name. Each attribute falls back to the constant declared beside it when no value is
 * configured.
 */
package com.welvera.domovea.notifications.services.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "Automatic Notification Creator Configuration", description = "Configuration for the automatic notification creator.")
public @interface AutomaticNotificationCreatorConfig {
    /**
     * Default cap on kept notifications; when more are stored, the oldest by creation timestamp
     * are removed until this count is reached.
     */
    int PARAMETER_DEFAULT_MAX_NUMBER_NOTIFICATION = 500;
    String PARAMETER_DEFAULT_TOPIC = "domoveav2";
    String PARAMETER_DEFAULT_EMAIL_TEMPLATE_ID = "domoveav2-template-mailnotif-1";
    String PARAMETER_DEFAULT_PUSH_TEMPLATE_ID = "domoveav2-template-pushnotif-1";
    /**
     * Read as a name and adopted only if it matches a LanguageEnum constant exactly; otherwise the
     * configured language is ignored.
     */
    String PARAMETER_DEFAULT_NOTIFICATION_LANGUAGE = "EN";

    /**
     * A change to this value triggers an immediate trim of the stored notifications down to the
     * new count.
     */
    @AttributeDefinition(name="max value of historical notification", description = "Determines the max value of historical notification")
    int maxHistoricalNotification() default PARAMETER_DEFAULT_MAX_NUMBER_NOTIFICATION;
    @AttributeDefinition(name = "Topic Id", description = "Define topic Id for domovea notification in Welvera cloud")
    String topicId() default PARAMETER_DEFAULT_TOPIC;
    @AttributeDefinition(name = "Email template Id", description = "Define email template Id for domovea email notification in Welvera cloud")
    String emailTemplateId() default PARAMETER_DEFAULT_EMAIL_TEMPLATE_ID;
    @AttributeDefinition(name = "Push message template Id", description = "Define push message template Id for domovea client notification in Welvera cloud")
    String pushTemplateId() default PARAMETER_DEFAULT_PUSH_TEMPLATE_ID;
    @AttributeDefinition(name = "Default notification language", description = "Define default notification language")
    String defaultNotificationLanguage() default PARAMETER_DEFAULT_NOTIFICATION_LANGUAGE;
}
