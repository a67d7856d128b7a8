package com.welvera.domovea.notifications.enums;

/**
 * Enumeration to represent the different type of notifications.
 */
public enum NotificationType {
    /**
     * Kinds of notification, from client application and email delivery to SILENT.
     */
    CLIENT_APPLICATION,
    EMAIL,
    SILENT
}
