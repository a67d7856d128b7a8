package com.zalnoren.mbs.services.fim.rest.gm.groups.members;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface GroupMembershipResourceFields {

    // Field names
    /** Field name of the group membership component object */
    public static final String COMPONENT = "component"; //$NON-NLS-1$
    /**
     * The three names below are keys inside the component object, not top-level fields of the
     * membership.
     */
    public static final String COMPONENT_HREF = "href"; //$NON-NLS-1$
    public static final String COMPONENT_ID = "id"; //$NON-NLS-1$
    public static final String COMPONENT_GATEWAY_ID = "gatewayId"; //$NON-NLS-1$
    // End Field names
    
}
