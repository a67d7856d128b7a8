package com.welvera.domovea.utils.services;

import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;

/**
 * Special interface to manage version of object
 */
public interface Versionable {

    /**
     * Method used to get the version of the implementing object
     * @return Current version of this object
     */
    public int getItemVersion();

    /**
     * Method used to set the version of the implementing object
     */
    public void setItemVersion(int version);

    /**
     * Method used to upgrade implementing object to a newer version in the current application which runs more recent
     * objects.
     *
     * @param version
     *            The implementing object version
     * @throws UpgradeDowngradeException
     *             if upgrade failed
     */
    public void upgradeVersion(int version) throws UpgradeDowngradeException;

    /**
     * Method used to downgrade implementing object to an older version in the current application which runs less recent
     * objects.
     *
     * @param version
     *            The implementing object version
     * @throws UpgradeDowngradeException
     *             if downgrade failed
     */
    public void downgradeVersion(int version) throws UpgradeDowngradeException;

    /**
     * Method to applied once a successful downgrade or upgrade has been made.
     */
    public void afterSuccessfulDowngradeOrUpgrade();
}
