package com.welvera.domovea.notifications.enums;

/**
 * Enumeration of notifications priorities.
 */
public enum NotificationPriority {

    /**
     * A lower value means a higher priority, so HIGH is 1 and LOW is 3.
     */
    HIGH(1),
    NORMAL(2),
    LOW(3);

    private int value;

    NotificationPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns notification priority from notification priority value.
     *
     * @param priorityValue the notification priority value.
     * @return the corresponding priority.
     */
    public static NotificationPriority getNotificationPriority(int priorityValue) {
        // Any value other than 1 or 2, including 0, negatives and out-of-range numbers, maps to
        // LOW.
        if (priorityValue == 1) return HIGH;
        if (priorityValue == 2) return NORMAL;
        else return LOW;
    }


}
