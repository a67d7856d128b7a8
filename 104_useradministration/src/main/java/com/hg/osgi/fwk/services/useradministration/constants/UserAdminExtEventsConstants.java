package com.hg.osgi.fwk.services.useradministration.constants;

/**
 * The Class UserAdminExtEventsConstants.
 */
public class UserAdminExtEventsConstants {

    /** USER ADMIN EXT used when create, update, remove a IS USER or IS ROLE. */
    public static final String USER_ADMIN_EXT_PREFIX = "com/welvera/osgi/fw/useradmin/";

    /** The USER ADMIN EXT IS USER created EVENT_TOPICS. */
    public static final String USER_ADMIN_EXT_IDENTITY_CREATED = USER_ADMIN_EXT_PREFIX + "IDENTITY_CREATED";

    /** The USER ADMIN EXT IS USER updated EVENT_TOPICS. */
    public static final String USER_ADMIN_EXT_IDENTITY_UPDATED = USER_ADMIN_EXT_PREFIX + "IDENTITY_UPDATED";

    /** The USER ADMIN EXT IS USER deleted EVENT_TOPICS. */
    public static final String USER_ADMIN_EXT_IDENTITY_DELETED = USER_ADMIN_EXT_PREFIX + "IDENTITY_DELETED";

    /** The USER ADMIN EXT IDENTITY NAME that has been created/updated/removed. */
    public static final String USER_ADMIN_EXT_IDENTITY_NAME = "identityExtName";

    /** The USER ADMIN EXT before update key. */
    public static final String USER_ADMIN_EXT_BEFORE_UPDATE = "userExtBeforeUpdate";

    /**
     * This class holds only constants and cannot be instantiated. Topics are built as the prefix
     * plus a suffix. For example, the created topic is
     * "com/welvera/osgi/fw/useradmin/IDENTITY_CREATED".
     */
    private UserAdminExtEventsConstants() {
        // private constructor
    }

}
