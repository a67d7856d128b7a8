package com.welvera.knxng.services.installation;

import com.welvera.knxng.services.installation.exception.InstallationException;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * Service that takes an uploaded installation archive: writes it to a temporary file, imports it
 * as a new installation and removes the temporary file.
 */
public interface FileUploader {

	/**
	 * Imports the archive written at the given temporary path as a new installation.
	 *
	 * @param tmpFilePath the temporary file holding the archive
	 * @param filename the name the archive was uploaded under
	 * @return the id of the new installation
	 * @throws InstallationException when the archive can not be imported
	 */
	String upload(Path tmpFilePath, String filename) throws InstallationException;

	/**
	 * @param fileInputStream the uploaded content
	 * @return the temporary file holding it
	 * @throws InstallationException when the file can not be written
	 */
	Path writeInstallationFileToTmp(InputStream fileInputStream) throws InstallationException;

	/**
	 * @param filePath the temporary file to remove; a missing file is ignored
	 * @throws InstallationException when the file can not be removed
	 */
	void removeTemporaryInstallationFile(Path filePath) throws InstallationException;
}
