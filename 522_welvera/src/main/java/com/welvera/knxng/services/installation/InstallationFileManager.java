package com.welvera.knxng.services.installation;

import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationException;

import java.util.List;

/**
 * Service that knows the installation archive files available for import.
 */
public interface InstallationFileManager {

	/**
	 * @return the archives that can be imported as installations
	 * @throws InstallationException when the archives can not be listed
	 */
	List<InstallationArchive> getAvailableInstallationArchives() throws InstallationException;
}
