package com.welvera.domovea.automation.sequence.enums;

/** Time formats possible for conditions of type time. */
public enum TimeFormat {

	/** Time in format HH:MM:SS. */
    TIME,
    /** Hour in format HH. */
    HOUR,
    /** Minute in format MM. */
    MINUTE,
    /** Second in format SS. */
    SECOND
}
