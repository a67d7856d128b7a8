package com.welvera.knxng.services.installation;

import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationNotFoundException;

import java.util.List;

/**
 * Access to the stored installations and to the current one.
 */
public interface InstallationDAO {

	/**
	 * Reloads the installations from the store.
	 */
	void loadInstallationsFromPersistence();

	/**
	 * @param installationId the id of a stored installation, as text
	 * @return a copy of it that is not current, or null when none has this id
	 * @throws InstallationException when it can not be read
	 */
	Installation loadInstallation(String installationId) throws InstallationException;

	/**
	 * Installation ids are Long here, while loadInstallation takes the id as text.
	 */
	void addInstallation(Installation installation) throws InstallationException;

	/**
	 * The flag tells whether this update also moves the installation's modification date to now.
	 */
	void updateInstallation(Installation installation, boolean updateModificationDate) throws InstallationException;

	void deleteInstallation(Installation installation) throws InstallationException;

	List<Installation> getInstallations();

	/**
	 * @param id the installation id
	 * @return the installation, or null when none has this id
	 * @throws InstallationNotFoundException when the id is null
	 */
	Installation getInstallationById(Long id) throws InstallationNotFoundException;

	Installation getCurrentInstallation();

	void setInstallationToCurrent(Installation installation);

	void closeCurrentInstallation();

	/**
	 * Takes the same Long id as getInstallationById; use it to test presence, since that method
	 * answers null for an unknown id.
	 */
	boolean contains(Long id);
}
