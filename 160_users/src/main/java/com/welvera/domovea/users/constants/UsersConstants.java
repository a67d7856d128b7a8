package com.welvera.domovea.users.constants;

/**
 * Holds only constants and cannot be instantiated.
 */
public final class UsersConstants {

    private UsersConstants() {
    }

    /**
     * Users Settings FI admin UID
     */
    public static final String SETTINGS_ADMIN_UID = "fim:users:settings:manager";

    /**
     * Permission key for users settings administration
     */
    public static final String ADMIN_SETTINGS_PERM_KEY = "ADMIN_USER_SETTINGS";

    /**
     * Users Permission FI Manager UID
     */
    public static final String USER_PERMISSION_MANAGER_UID = "fim:users:permission:manager";

    /**
     * User settings items prefix UID
     */
    public static final String USER_SETTINGS_ITEM_UID_PREFIX = "fim:users:settings:item:";

    /**
     * Prefix used to identify automatically generated Permissions.
     */
    public static final String GENERATED_PERMISSION_PREFIX = "GENERATED_";

}
