package com.hg.osgi.fwk.services.useradministration;

import java.util.List;
import java.util.Map;

/**
 * The Interface UserAdminExt.
 */
public interface UserAdminExt {

    /**
     * Creates a new identity with the specified name, and some properties.
     *
     * @param role the role
     * @return the identity ext
     */
    IdentityExt create(final IdentityExt role);

    /**
     * Delete identity with specified name, filter equals or like all property and the value.
     *
     * @param equalsProperties the property and value for "equals properties". Could not be null.
     * @param likeProperties the property and value for "like properties". Could not be null.
     * @return the list of deleted identity
     */
    List<IdentityExt> delete(final Map<String, String> equalsProperties, final Map<String, String> likeProperties);

    /**
     * Get identities for given roles.
     *
     * @param rolenames the rolenames
     * @return the list of IdentityExt by roles
     */
    List<IdentityExt> get(final Map<String, String> rolenames);

    /**
     * Returns the current role.
     *
     * @return the current role
     */
    IdentityExt getCurrentRole();

    /**
     * Returns the current user.
     *
     * @return the current user
     */
    IdentityExt getCurrentUser();

    /**
     * Checks for current user.
     *
     * @return true, if successful
     */
    boolean hasCurrentUser();

    /**
     * Get Role from User Admin.
     *
     * @param role the role
     * @return the role
     */
    RoleExt getRole(final IdentityExt role);

    /**
     * Update Password using Admin.
     *
     * @param role the name
     * @param password the password
     * @param temporaryPassword the temporary password
     */
    void setPassword(final String role, final String password, final String temporaryPassword);

    /**
     * Forget the password.
     *
     * @param role the name
     */
    void forgetPassword(String role);

    /**
     * Update Role.
     *
     * @param role the role
     * @return the role
     */
    IdentityExt update(final IdentityExt role);

    /**
     * Gets the Identity with children.
     *
     * @param filter the filter
     * @param deep the deep
     * @return the user with children
     */
    List<UserExt> getUserWithChildren(final IdentityExt filter, final boolean deep);

    /**
     * Gets the all children impacted by to be deleted parent.
     *
     * @param filter the filter
     * @param deep the deep
     * @return the children
     */
    List<UserExt> getChildren(final IdentityExt filter, final boolean deep);

    /**
     * Gets the User Ext.
     *
     * @param role the name
     * @return the user ext by name
     */
    UserExt getUserExtByName(final String role);

    /**
     * Gets the role Ext.
     *
     * @param name the name
     * @return the role ext by name
     */
    RoleExt getRoleExtByName(final String name);

    /**
     * Gets the Identity for current user.
     *
     * @return the users for current
     */
    List<UserExt> getUsersForCurrent();

    /**
     * Count the identities in the role given by name.
     *
     * @param name the name
     * @return the count users by role
     */
    int countUsersByRole(final String name);

}
