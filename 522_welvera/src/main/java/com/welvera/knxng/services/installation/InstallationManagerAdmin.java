package com.welvera.knxng.services.installation;

import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.entity.InstallationStatusOnBus;
import com.welvera.knxng.services.installation.exception.InstallationException;

import java.nio.file.Path;
import java.util.List;

/**
 * Service that manages the installations: adds, copies, updates, deletes, opens and exports them,
 * and knows the current (opened) one.
 */
public interface InstallationManagerAdmin {

	/**
	 * @return all installations
	 */
	List<Installation> getInstallations();

	/**
	 * @param ids the ids wanted; null or empty for all installations
	 * @return the installations with these ids
	 */
	List<Installation> getInstallations(List<Long> ids);

	/**
	 * @param id the installation id
	 * @return the installation
	 * @throws InstallationException when there is no such installation
	 */
	Installation getInstallationById(Long id) throws InstallationException;

	/**
	 * @return the current installation, or null when none is opened
	 */
	Installation getCurrentInstallation();

	/**
	 * @return the id of the current installation, or null when none is opened
	 */
	Long getCurrentInstallationId();

	/**
	 * @return whether the current installation is the one on the bus
	 */
	InstallationStatusOnBus getCurrentInstallationOnBus();

	/**
	 * @param installation the installation to add
	 * @return the added installation
	 * @throws InstallationException when it is invalid or can not be stored
	 */
	Installation addInstallation(Installation installation) throws InstallationException;

	/**
	 * @param archive the archive to import
	 * @return the id of the new installation
	 * @throws InstallationException when the archive can not be imported
	 */
	String addInstallationFromArchiveFile(InstallationArchive archive) throws InstallationException;

	/**
	 * @param id the id of the installation to copy
	 * @return the copy
	 * @throws InstallationException when there is no such installation or the copy can not be stored
	 */
	Installation copyInstallationById(Long id) throws InstallationException;

	/**
	 * @param installation the installation with its new values
	 * @param updateModificationDate whether to set its modification date to now
	 * @return the updated installation
	 * @throws InstallationException when there is no such installation or it is invalid
	 */
	Installation updateInstallation(Installation installation, boolean updateModificationDate)
			throws InstallationException;

	/**
	 * @param id the id of the installation to delete
	 * @throws InstallationException when there is no such installation or it can not be deleted
	 */
	void deleteInstallationById(Long id) throws InstallationException;

	/**
	 * Opens the installation, which becomes the current one.
	 *
	 * @param id the installation id
	 * @throws InstallationException when there is no such installation or it can not be opened
	 */
	void open(Long id) throws InstallationException;

	/**
	 * @param installation the installation to export
	 * @return the archive file written
	 * @throws InstallationException when the export fails
	 */
	Path exportHttp(Installation installation) throws InstallationException;

	/**
	 * Exports the installation to the USB key.
	 *
	 * @param id the installation id
	 * @throws InstallationException when the export fails
	 */
	void exportUsb(Long id) throws InstallationException;

	/**
	 * Stops the installation work running (download, discovery, ...).
	 */
	void stopWorkInProgress();
}
