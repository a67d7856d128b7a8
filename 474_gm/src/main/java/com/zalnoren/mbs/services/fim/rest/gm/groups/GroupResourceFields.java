package com.zalnoren.mbs.services.fim.rest.gm.groups;

import org.osgi.annotation.versioning.ProviderType;

/**
 * These names are the keys to use in the updates map passed to updateGroup, so renaming one
 * changes the API that clients see.
 */
@ProviderType
public interface GroupResourceFields {
    
    // Field names
    /** Field name of the group description property */
    public static final String DESCRIPTION = "description"; //$NON-NLS-1$
    /** Field name of the group attributes property */
    public static final String ATTRIBUTES = "attributes"; //$NON-NLS-1$
    /** Field name of the group members property */
    public static final String MEMBERS = "members"; //$NON-NLS-1$
    /** Field name of the group parents relationship property */
    public static final String PARENTS = "parents"; //$NON-NLS-1$
    /** Field name of the group children relationship property */
    public static final String CHILDREN = "children"; //$NON-NLS-1$
    // End Field names

}
