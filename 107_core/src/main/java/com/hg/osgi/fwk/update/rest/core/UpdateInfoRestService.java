package com.hg.osgi.fwk.update.rest.core;

import com.hg.osgi.fwk.update.rest.core.dto.UpdateInfoDTO;

/**
 * This interface aims at getting update information of the product through REST services
 * <p>
 * It handles GET method only 
 */
public interface UpdateInfoRestService
{

	/**
	 * Gets the information regarding the product last update
	 * 
	 * @return an {@link UpdateInfoDTO} object representing an information of
	 *         system last update.
	 */
	UpdateInfoDTO getUpdateInfo();

}
