package com.welvera.knxng.services.installation;

import com.welvera.knxng.services.installation.entity.Installer;

/**
 * Service that holds the installer (person or company) doing the installations.
 */
public interface InstallerManager {

	/**
	 * @return the default installer, or null when none is set
	 */
	Installer getDefaultInstaller();
}
