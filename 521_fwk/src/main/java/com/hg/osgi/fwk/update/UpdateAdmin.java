package com.hg.osgi.fwk.update;

/**
 * Service that checks for, downloads and installs software updates.
 */
public interface UpdateAdmin {

	/**
	 * @return how updates are installed
	 */
	UpdateMode getUpdateMode();

	/**
	 * @param mode how updates are to be installed
	 */
	void setUpdateMode(UpdateMode mode);

	/**
	 * @return the state of the updates, or null when no update ran yet
	 */
	UpdateInfo getUpdateInfo();

	/**
	 * @return the last manifest received, or null
	 */
	VersionInfo getLastManifest();

	/**
	 * Asks the update server whether an update is available.
	 */
	void checkUpdate();

	/**
	 * Installs the available update.
	 *
	 * @param automatic true when the automatic update mode launches it, false when a user does
	 */
	void launchUpdate(boolean automatic);

	/**
	 * Stops the running update.
	 */
	void stopUpdate();
}
