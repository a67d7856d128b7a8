package com.hg.osgi.fwk.update.rest.core;

import com.hg.osgi.fwk.update.rest.core.dto.UpdateDTO;

/**
 * This interface aims at getting update informations through REST services.
 * <p>
 * It handles GET and POST methods.
 */
public interface UpdateRestService
{
	/**
	 * Gets last update information from manifest.
	 * 
	 * @return a {@link UpdateDTO} object representing a system update, or null if no update was found.
	 */
	UpdateDTO getUpdate();

	/**
	 * Launches update.
	 */
	void installUpdate();

	/**
	 * Cancels update.
	 */
	void cancelUpdate();
	

	/**
	 * Asks the system to check if an update is available
	 */
	void checkUpdate();

}
