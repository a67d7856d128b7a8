package com.zalnoren.mbs.impl.services.policyadmin;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Each constant holds the English text with {} placeholders filled in by the logger; the key names
 * give the class that uses them.
 */
public final class Messages extends NLS {
	/**
	 * Base name of the localised message properties that NLS looks up.
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.policyadmin.messages";
	public static final String LOCALE = "";

	/**
	 * English: Error processing policy file {}! Identity {} not found!
	 */
	public static final String PermissionLoader_ERR_POLICY_NO_ID = "Error processing policy file {}! Identity {} not found!";

	/**
	 * English: Failed to update policy for identity {}
	 */
	public static final String PermissionLoader_ERR_UPDATE_POLICY = "Failed to update policy for identity {}";

	/**
	 * English: Error reading function/identity file {} from {}
	 */
	public static final String PermissionLoader_ERR_READ_ENTITY = "Error reading function/identity file {} from {}";

	/**
	 * English: Error reading policy file from bundle {}
	 */
	public static final String PermissionLoader_ERR_READ_POLICY = "Error reading policy file from bundle {}";

	/**
	 * English: Error reading storage for Bundle {}
	 */
	public static final String PermissionLoader_ERR_READ_ENTITY_FROM_DB = "Error reading storage for Bundle {}";

	/**
	 * English: Exception resolving permissions
	 */
	public static final String PermissionFunction_WARN_RESOLVE = "Exception resolving permissions";

	/**
	 * English: Error deleting policy entry {}
	 */
	public static final String PermissionLoader_ERR_DELETE = "Error deleting policy entry {}";

	/**
	 * English: Error obtaining identity with id {} and type {}. (Bundle {})
	 */
	public static final String PermissionLoader_ERR_GET_IDENTITY = "Error obtaining identity with id {} and type {}. (Bundle {})";

	/**
	 * English: Error loading policy storage
	 */
	public static final String PolicyAdminImpl_ERR_LOADING_STORAGE = "Error loading policy storage";

	/**
	 * English: The permission {} has no public access as cannot be instantiated
	 */
	public static final String PermissionFunction_ERR_PERM_NOT_PUBLIC = "The permission {} has no public access as cannot be instantiated";

	/**
	 * English: Unable to add user {} as member of {}. (Bundle {})
	 */
	public static final String PermissionLoader_ERR_ADD_MEMBER = "Unable to add user {} as member of {}. (Bundle {})";

	/**
	 * English: Error creating policy entry {} from bundle {}
	 */
	public static final String PermissionLoader_ERR_CREATE = "Error creating policy entry {} from bundle {}";

	/**
	 * English: This function is not created by that provider
	 */
	public static final String PermissionProvider_ERR_INVALID_FUNCTION = "This function is not created by that provider";

	/**
	 * English: Error setting group members for group with id {} and type {}. (Bundle {})
	 */
	public static final String PermissionLoader_ERR_SET_MEMBERS = "Error setting group members for group with id {} and type {}. (Bundle {})";

	/**
	 * English: Error in implies() method. The permission to check is {}
	 */
	public static final String PermissionFunction_ERR_IMPLIES = "Error in implies() method. The permission to check is {}";

	/**
	 * English: Unable to save policy
	 */
	public static final String PolicyAdminImpl_ERR_SAVE = "Unable to save policy";

	/**
	 * English: Error writing storage for Bundle {}
	 */
	public static final String PermissionLoader_ERR_WRITE_ENTITY_TO_DB = "Error writing storage for Bundle {}";

	/**
	 * English: Bundle {} has no permissions to provide policy
	 */
	public static final String PermissionProvider_ERR_NO_PERMS = "Bundle {} has no permissions to provide policy";

	/**
	 * English: Error processing policy file {}! Cannot get identity {}!
	 */
	public static final String PermissionLoader_ERR_POLICY_CANNOT_GET_ID = "Error processing policy file {}! Cannot get identity {}!";

	/**
	 * English: Error loading permission function storage
	 */
	public static final String PermissionProvider_ERR_LOADING_DB = "Error loading permission function storage";

	/**
	 * English: Unexpected null value of bundle entry path.
	 */
	public static final String PermissionLoader_ERR_UNEXPECTED_NULL_VALUE_ENTRY = "Unexpected null value of bundle entry path.";

	/**
	 * English: Error processing policy file {}! Invalid encoded identity {}
	 */
	public static final String PermissionLoader_ERR_POLICY_INVALID_ID = "Error processing policy file {}! Invalid encoded identity {}";

	/**
	 * English: Error delete storage for Bundle {}
	 */
	public static final String PermissionLoader_ERR_DELETE_ENTITY_FROM_DB = "Error delete storage for Bundle {}";

	/**
	 * English: Error parsing function/identity file {} from {}
	 */
	public static final String PermissionLoader_ERR_PARSE_ENTITY = "Error parsing function/identity file {} from {}";

	/**
	 * English: Unexpected null value of file name.
	 */
	public static final String PermissionLoader_ERR_UNEXPECTED_NULL_VALUE_FILENAME = "Unexpected null value of file name.";

	/**
	 * English: Creating permission {}
	 */
	public static final String PermissionFunction_CREATE_PERM = "Creating permission {}";

	/**
	 * English: Error closing DB storage
	 */
	public static final String PermissionLoader_ERR_CLOSE_DB = "Error closing DB storage";

	/**
	 * English: Error initializing DB storage
	 */
	public static final String PermissionLoader_ERR_INIT_DB = "Error initializing DB storage";

	/**
	 * English: Error converting stored policy {} to a policy element
	 */
	public static final String PolicyAdminImpl_ERR_CONVERT = "Error converting stored policy {} to a policy element";

	/**
	 * English: Error initializing DB storage
	 */
	public static final String Activator_ERR_INIT_DB = "Error initializing DB storage";

	/**
	 * Private constructor: the class holds only constants.
	 */
	private Messages() { }

}
