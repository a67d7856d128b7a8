package com.hg.osgi.fwk.services.useradministration.constants;

/**
 * The Class UserAdminExtConstants.
 */
public class UserAdminExtConstants {

    /** The Constant ADMIN_ROLE. */
    public static final String ADMIN_ROLE = "administrator";

    /** The Constant GUEST_ROLE. */
    public static final String GUEST_ROLE = "guest";

    /** The Constant INSTALLER_ROLE. */
    public static final String INSTALLER_ROLE = "installer";

    /** The Constant REFERENT_USER_ROLE. */
    public static final String REFERENT_USER_ROLE = "referentUser";

    /** The Constant RESTRICTED_USER_ROLE. */
    public static final String RESTRICTED_USER_ROLE = "restrictedUser";

    /** The max size for name property. */
    public static final String NAME_MAX_LENGTH = "name.maxLength";

    /** The max size for name property (default value). */
    public static final int NAME_MAX_LENGTH_DEFAULT_VALUE = 40;

    /** The max size for name property (description). */
    public static final String NAME_MAX_LENGTH_DESC = "The max size for name property.";

    /** The Constant ADMIN_DEFAULT_USER. */
    public static final String ADMIN_DEFAULT_USER = "admin";

    /** The Constant LOGIN_RESOURCE. */
    public static final String LOGIN_RESOURCE = "login.resource";

    /** The Constant LOGIN_RESOURCE_DEFAULT_VALUE. */
    public static final String LOGIN_RESOURCE_DEFAULT_VALUE = "/system/http/login";

    /** The login resource property (description). */
    public static final String LOGIN_RESOURCE_DESC = "Resource URL to login page";

    /** The Constant LOGOUT_RESOURCE. */
    public static final String LOGOUT_RESOURCE = "logout.resource";

    /** The Constant LOGOUT_RESOURCE_DEFAULT_VALUE. */
    public static final String LOGOUT_RESOURCE_DEFAULT_VALUE = "/system/http/logout";

    /** The logout resource property (description). */
    public static final String LOGOUT_RESOURCE_DESC = "Resource URL to logout page";

    /** The Constant REDIRECT_RESOURCE. */
    public static final String REDIRECT_RESOURCE = "redirect.resource";

    /** The Constant REDIRECT_RESOURCE_DEFAULT_VALUE. */
    public static final String REDIRECT_RESOURCE_DEFAULT_VALUE = "/system/http/login?servererror=userLocked";

    /** The redirect resource property (description). */
    public static final String REDIRECT_RESOURCE_DESC = "Resource URL to redirect on attempt to login with disabled user";

    /**
     * This class holds only constants and cannot be instantiated. Each setting key
     * (NAME_MAX_LENGTH, LOGIN_RESOURCE, LOGOUT_RESOURCE, REDIRECT_RESOURCE) is paired with a
     * _DEFAULT_VALUE and a _DESC text. The redirect default reuses the login path and adds
     * servererror=userLocked, so changing the login path leaves the redirect unchanged.
     */
    private UserAdminExtConstants() {
        // private constructor
    }

}
