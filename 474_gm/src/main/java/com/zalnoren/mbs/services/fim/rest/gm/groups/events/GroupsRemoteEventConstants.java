package com.zalnoren.mbs.services.fim.rest.gm.groups.events;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Groups Remote event constants.
 */
@ProviderType
public interface GroupsRemoteEventConstants {
    
    /**
     * Package.
     */
    public static final String PACKAGE = "com/prosyst/mbs/services/m2m/rest/gm/GroupRemoteEvent/"; //$NON-NLS-1$

    /**
     * Topic suffix: group added.
     */
    public static final String TOPIC_SUFFIX_GROUP_ADDED = "ADDED"; //$NON-NLS-1$

    /**
     * Topic suffix: group removed.
     */
    public static final String TOPIC_SUFFIX_GROUP_REMOVED = "REMOVED"; //$NON-NLS-1$

    /**
     * Topic suffix: property updated.
     */
    public static final String TOPIC_SUFFIX_GROUP_UPDATED = "UPDATED"; //$NON-NLS-1$

    /**
     * Topic suffix: group child relation added.
     */
    public static final String TOPIC_SUFFIX_GROUP_CHILD_ADDED = "CHILD_ADDED"; //$NON-NLS-1$

    /**
     * Topic suffix: group child relation removed.
     */
    public static final String TOPIC_SUFFIX_GROUP_CHILD_REMOVED = "CHILD_REMOVED"; //$NON-NLS-1$

    /**
     * Topic suffix: group member relation added.
     */
    public static final String TOPIC_SUFFIX_GROUP_MEMBER_ADDED = "MEMBER_ADDED"; //$NON-NLS-1$

    /**
     * Topic suffix: group member relation removed.
     */
    public static final String TOPIC_SUFFIX_GROUP_MEMBER_REMOVED = "MEMBER_REMOVED"; //$NON-NLS-1$

    /**
     * All groups topic (wildcard).
     */
    public static final String TOPIC_ALL = PACKAGE + "*"; //$NON-NLS-1$

    /**
     * Group added topic.
     */
    public static final String TOPIC_GROUP_ADDED = PACKAGE + TOPIC_SUFFIX_GROUP_ADDED;

    /**
     * Group removed topic.
     */
    public static final String TOPIC_GROUP_REMOVED = PACKAGE + TOPIC_SUFFIX_GROUP_REMOVED;

    /**
     * Group property updated topic.
     */
    public static final String TOPIC_GROUP_UPDATED = PACKAGE + TOPIC_SUFFIX_GROUP_UPDATED;

    /**
     * Group child added topic.
     */
    public static final String TOPIC_GROUP_CHILD_ADDED = PACKAGE + TOPIC_SUFFIX_GROUP_CHILD_ADDED;

    /**
     * Group child removed topic.
     */
    public static final String TOPIC_GROUP_CHILD_REMOVED = PACKAGE + TOPIC_SUFFIX_GROUP_CHILD_REMOVED;

    /**
     * Group member added topic.
     */
    public static final String TOPIC_GROUP_MEMBER_ADDED = PACKAGE + TOPIC_SUFFIX_GROUP_MEMBER_ADDED;

    /**
     * Group member removed topic.
     */
    public static final String TOPIC_GROUP_MEMBER_REMOVED = PACKAGE + TOPIC_SUFFIX_GROUP_MEMBER_REMOVED;


    /**
     * Property name.
     */
    public static final String PROPERTY_GROUP_PROPERTY_NAME = "propertyName"; //$NON-NLS-1$

    /**
     * Property value old.
     */
    public static final String PROPERTY_GROUP_PROPERTY_VALUE_OLD = "propertyValueOld"; //$NON-NLS-1$

    /**
     * Property value new.
     */
    public static final String PROPERTY_GROUP_PROPERTY_VALUE_NEW = "propertyValueNew"; //$NON-NLS-1$

    /**
     * Property relation (child) href
     */
    public static final String PROPERTY_CHILD_HREF = "childHref"; //$NON-NLS-1$
    
    /**
     * Property child id
     */
    public static final String PROPERTY_CHILD_ID = "childId"; //$NON-NLS-1$
    
    /**
     * Property membership (member) href
     */
    public static final String PROPERTY_MEMBER_HREF = "memberHref"; //$NON-NLS-1$
    
    /**
     * Property member (component) id
     */
    public static final String PROPERTY_MEMBER_ID = "memberId"; //$NON-NLS-1$

    /**
     * Property member (component) object class
     */
    public static final String PROPERTY_MEMBER_OBJECT_CLASS = "memberObjectClass"; //$NON-NLS-1$

}
