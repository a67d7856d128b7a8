package com.hg.osgi.fwk.services.useradministration;

/**
 * The Interface UserAdminExtProvider.
 */
public interface UserAdminExtProvider {

    /**
     * Called before the user is created.
     *
     * @param user the user
     */
    void beforeCreate(final UserExt user);

    /**
     * Called before the user is updated.
     *
     * @param user the user
     */
    void beforeUpdate(final UserExt user);

    /**
     * Called before the user is deleted.
     *
     * @param username the username
     */
    void beforeDelete(final String username);

}
