package com.welvera.domovea.homeitems.events;

/**
 * Contains property names and property values for events related to {@link HomeItem}s.
 */
public class HomeItemEvents {





    /**
     * Events property values
     */

    public static final String ADDED_EVENT_OPERATION = "CHILD_ADDED";

    /**
     * Operation value for a child leaving its parent group, read together with the parent and
     * child UID properties below.
     */
    public static final String REMOVED_EVENT_OPERATION = "CHILD_REMOVED";

    /**
     * Exclusion and inclusion are operation values distinct from removal and addition.
     */
    public static final String EXCLUDED_EVENT_OPERATION = "CHILD_EXCLUDED";

    public static final String INCLUDED_EVENT_OPERATION = "CHILD_INCLUDED";

    /**
     * Events property names
     */

    public static final String PARENT_UID_EVENT_PROP = "PARENT_UID";

    /**
     * Names the event property that holds the UID of the child item being added, removed, excluded
     * or included.
     */
    public static final String CHILD_UID_EVENT_PROP = "CHILD_UID";

    /**
     * Utility class - no public constructor
     */
    private HomeItemEvents(){

    }
}
