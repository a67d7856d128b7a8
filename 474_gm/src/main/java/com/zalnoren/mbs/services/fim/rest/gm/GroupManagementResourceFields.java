package com.zalnoren.mbs.services.fim.rest.gm;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The value must match the element name that GroupManagementResource uses for its groups link.
 */
@ProviderType
public interface GroupManagementResourceFields {

    /** Field name for the groups field of a group management resource */
    public static final String GROUPS = "groups"; //$NON-NLS-1$

}
