package com.zalnoren.mbs.services.fim.rest.gm;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants for group management REST API. 
 */
@ProviderType
public interface GroupManagementConstants {
    
    /**
     * The base resource path for accessing basic group management
     * information.
     */
    public static final String BASE_RESOURCE_PATH = "/m2m/gm"; //$NON-NLS-1$
    
    /**
     * The resource path for accessing group management version information.
     */
    public static final String VERSION_RESOURCE_PATH = "/m2m/gm/version"; //$NON-NLS-1$

    /**
     * The resource path for accessing group management groups.
     */
    public static final String GROUPS_RESOURCE_PATH = "/m2m/gm/groups"; //$NON-NLS-1$
    
    /**
     * The base remote resource path for accessing basic group management
     * information.
     */
    public static final String BASE_RESOURCE_PATH_REMOTE = "/m2m/{gatewayID}/gm"; //$NON-NLS-1$
    
    /**
     * The remote resource path for accessing group management version information.
     */
    public static final String VERSION_RESOURCE_PATH_REMOTE = "/m2m/{gatewayID}/gm/version"; //$NON-NLS-1$

    /**
     * The remote resource path for accessing group management groups.
     */
    public static final String GROUPS_RESOURCE_PATH_REMOTE = "/m2m/{gatewayID}/gm/groups"; //$NON-NLS-1$

    
}
