/*
 * Holds log message templates as compile-time String constants, with each name prefixed by the
 * class it is written for. The {} markers are SLF4J placeholders, filled in order from the
 * arguments passed to the logger, as Activator does when logging Activator_ERR_INIT_DB with its
 * exception. When a template changes, its count of {} must stay equal to the arguments each caller
 * passes. SLF4J leaves surplus markers as literal text and treats a trailing Throwable beyond the
 * markers as the exception to log.
 */
package com.zalnoren.mbs.impl.services.policy;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Message bundle class holding all messages within current bundle.
 */
public final class Messages extends NLS {
    public static final String BUNDLE_NAME                               = "com.zalnoren.mbs.impl.services.policy.messages";             //$NON-NLS-1$

    public static final String LOCALE                                    = "";

    /**
     * Two placeholders, the policy file then the identity;
     * PermissionLoader_ERR_POLICY_CANNOT_GET_ID and PermissionLoader_ERR_POLICY_INVALID_ID take
     * the same pair in the same order.
     */
    public static final String PermissionLoader_ERR_POLICY_NO_ID         = "Error processing policy file {}! Identity {} not found!";
	public static final String PermissionLoader_ERR_UPDATE_POLICY        = "Failed to update policy for identity {}";                   //$NON-NLS-1$
	public static final String PermissionLoader_ERR_READ_ENTITY          = "Error reading function/identity file {} from {}";           //$NON-NLS-1$
	public static final String PermissionLoader_ERR_READ_POLICY          = "Error reading policy file from bundle {}";                  //$NON-NLS-1$
	public static final String PermissionFunction_WARN_RESOLVE           = "Exception resolving permissions";                           //$NON-NLS-1$
	public static final String PermissionLoader_ERR_DELETE               = "Error deleting policy entry {}";                            //$NON-NLS-1$
	/**
	 * Three placeholders in order: identity id, identity type, bundle;
	 * PermissionLoader_ERR_SET_MEMBERS expects the same three.
	 */
	public static final String PermissionLoader_ERR_GET_IDENTITY         = "Error obtaining identity with id {} and type {}. (Bundle {})";      //$NON-NLS-1$
	public static final String PolicyAdminImpl_ERR_LOADING_STORAGE       = "Error loading policy storage";                               //$NON-NLS-1$
	public static final String PermissionFunction_ERR_PERM_NOT_PUBLIC    = "The permission {} has no public access as cannot be instantiated";          //$NON-NLS-1$
	public static final String PermissionLoader_ERR_ADD_MEMBER           = "Unable to add user {} as member of {}. (Bundle {})";        //$NON-NLS-1$
	public static final String PermissionLoader_ERR_CREATE               = "Error creating policy entry {} from bundle {}";             //$NON-NLS-1$
	public static final String PermissionProvider_ERR_INVALID_FUNCTION   = "This function is not created by that provider";           //$NON-NLS-1$
	public static final String PermissionLoader_ERR_SET_MEMBERS          = "Error setting group members for group with id {} and type {}. (Bundle {})";//$NON-NLS-1$
	public static final String PermissionFunction_ERR_IMPLIES            = "Error in implies() method. The permission to check is {}";                       //$NON-NLS-1$
	public static final String PolicyAdminImpl_ERR_SAVE                  = "Unable to save policy";                                     //$NON-NLS-1$
	public static final String PermissionProvider_ERR_NO_PERMS           = "Bundle {} has no permissions to provide policy";            //$NON-NLS-1$
    public static final String PermissionLoader_ERR_POLICY_CANNOT_GET_ID = "Error processing policy file {}! Cannot get identity {}!";
	public static final String PermissionProvider_ERR_LOADING_DB         = "Error loading permission function storage";                 //$NON-NLS-1$
	/**
	 * No placeholders, so SLF4J ignores any extra argument unless it is a Throwable, which is
	 * logged as the exception.
	 */
	public static final String PermissionLoader_ERR_UNEXPECTED_NULL_VALUE_ENTRY = "Unexpected null value of bundle entry path.";       //$NON-NLS-1$
	public static final String PermissionLoader_ERR_POLICY_INVALID_ID    = "Error processing policy file {}! Invalid encoded identity {}";
	public static final String PermissionLoader_ERR_PARSE_ENTITY         = "Error parsing function/identity file {} from {}";           //$NON-NLS-1$
	public static final String PermissionLoader_ERR_UNEXPECTED_NULL_VALUE_FILENAME = "Unexpected null value of file name.";               //$NON-NLS-1$
	public static final String PermissionFunction_CREATE_PERM            = "Creating permission {}";                                    //$NON-NLS-1$
	public static final String PolicyAdminImpl_ERR_CONVERT               = "Error converting stored policy {} to a policy element";                           //$NON-NLS-1$
	/**
	 * No placeholder, so the IOException that Activator passes is logged as the exception, with
	 * its stack trace.
	 */
	public static final String Activator_ERR_INIT_DB                     = "Error initializing DB storage";                             //$NON-NLS-1$

    /**
     * Private so the class, a holder of static constants, cannot be instantiated from outside.
     */
    private Messages() {
    }

}
