/*
 * Event Admin topic names for installation open and close events, each built from one shared
 * prefix. Every value joins compile-time constants, so each is itself a constant. That lets them
 * serve as switch case labels, as AbstractInstallationSwitcherEventHandler does for seven of them.
 */
package com.hg.osgi.fwk.utils.events;

public class InstallationSwitcherEvents {

    public static final String EVENT_TOPIC_PREFIX = "com/welvera/knxng/services/installation/InstallationEvent/";
    public static final String TOPIC_OPENED = EVENT_TOPIC_PREFIX + "OPENED";
    public static final String TOPIC_CLOSED = EVENT_TOPIC_PREFIX + "CLOSED";
    public static final String TOPIC_OPENING = EVENT_TOPIC_PREFIX + "OPENING";
    public static final String TOPIC_CLOSING = EVENT_TOPIC_PREFIX + "CLOSING";
    public static final String TOPIC_BEFORE_OPENING = EVENT_TOPIC_PREFIX + "BEFORE_OPENING";
    public static final String TOPIC_BEFORE_CLOSING = EVENT_TOPIC_PREFIX + "BEFORE_CLOSING";
    public static final String TOPIC_AFTER_OPENING = EVENT_TOPIC_PREFIX + "AFTER_OPENING";
    public static final String TOPIC_AFTER_CLOSING = EVENT_TOPIC_PREFIX + "AFTER_CLOSING";
    public static final String TOPIC_INITIALIZATION_DONE = EVENT_TOPIC_PREFIX + "INITIALIZATION_DONE";
    public static final String TOPIC_CLOSE_FAILED = EVENT_TOPIC_PREFIX + "CLOSE_FAILED";
    public static final String TOPIC_OPEN_FAILED = EVENT_TOPIC_PREFIX + "OPEN_FAILED";
    public static final String TOPIC_EVENT_CLEARED = EVENT_TOPIC_PREFIX + "CLEARED";
    public static final String TOPIC_EVENT_ALL_CLEARED = EVENT_TOPIC_PREFIX + "ALL_CLEARED";

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private InstallationSwitcherEvents() {
    }

}
