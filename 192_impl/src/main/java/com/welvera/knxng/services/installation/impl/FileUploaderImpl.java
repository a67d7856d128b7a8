/*
 * Accepts uploaded installation archives in two steps. writeInstallationFileToTmp stores the
 * incoming stream under /tmp with a random UUID name. upload then registers that file with the
 * installation manager as an InstallationArchive holding the original filename, temp path, current
 * time and extension. removeTemporaryInstallationFile deletes the temp file afterwards.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.FileUploader;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationValidationException;
import com.hg.osgi.fwk.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(FileUploader.class)
public class FileUploaderImpl implements FileUploader {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    protected static final String FILE_EXTENSION_SEPARATOR =".";
    protected static final String TMP_FOLDER = "/tmp";

    @Reference
    private InstallationManagerAdmin installationManagerAdmin;

    @Reference
    private FileUtils fileUtils;

    /**
     * @see com.welvera.knxng.services.installation.FileUploader#upload(java.nio.file.Path, java.lang.String)
     */
	@Override
    public synchronized String upload(Path tmpFilePath, String filename) throws InstallationException{
		// The method is synchronized, so the count check and the add run as one step for
		// concurrent uploads through this component. When 10 or more installations already exist,
		// it throws before the archive is touched. Example: with 9 existing, the upload is added
		// and makes 10, and the next call is rejected.
		String installationId = null;
		//  if the number of installations reaches 10, then throw an exception
		if (installationManagerAdmin.getInstallations().size() >= 10) {
            throw new InstallationValidationException("the maximum number of the installations reaches");
        }

		// The extension is taken from the sanitized name, while the archive keeps the raw
		// filename. Example: a sanitized name site.txh gives the extension txh.
		String extension = FilenameUtils.getExtension(fileUtils.sanitizeFileName(filename));
		installationId =installationManagerAdmin
				.addInstallationFromArchiveFile(
		                new InstallationArchive(
		                		filename,
								tmpFilePath.toString(), DateTime.now(),
								extension
						));
		return installationId;
	}

	@Override
	public Path writeInstallationFileToTmp(InputStream fileInputStream) throws InstallationException {
		try {
			// Creates /tmp, with any missing parents, when it does not exist yet.
			if (!Files.exists(Paths.get(TMP_FOLDER))){
            	new File(TMP_FOLDER).mkdirs();
			}
			// A random UUID file name keeps two uploads from writing to the same temp file.
			Path filePath = Paths.get(TMP_FOLDER, UUID.randomUUID().toString());
			fileUtils.saveFile(fileInputStream, filePath);
			return filePath;
		} catch (IOException e) {
			// I/O errors while creating the folder or saving the stream are rethrown as
			// InstallationException.
			throw new InstallationException("save the file in the server failed", e);
		}
	}

	@Override
	public void removeTemporaryInstallationFile(Path filePath) throws InstallationException {
		// A null or already missing path does nothing. An IOException on delete is only logged, so
		// callers are not interrupted by a failed cleanup.
		if (filePath != null && Files.exists(filePath)) {
			try {
				Files.delete(filePath);
			} catch (IOException e) {
				logger.error("Error while trying to remove file.", e);
			}
		}
	}

	/**
	 * The unbind clears the field only when the instance passed in is still the one held.
	 */
	protected void bindInstallationManagerAdmin(InstallationManagerAdmin installationManagerAdmin) {
        this.installationManagerAdmin = installationManagerAdmin;
    }

	protected void unbindInstallationManagerAdmin(InstallationManagerAdmin installationManagerAdmin) {
        if (this.installationManagerAdmin == installationManagerAdmin) {
            this.installationManagerAdmin = null;
        }
    }

	protected void bindFileUtils(FileUtils fileUtils) {
        this.fileUtils = fileUtils;
    }

	protected void unbindFileUtils(FileUtils fileUtils) {
        if (this.fileUtils == fileUtils) {
            this.fileUtils = null;
        }
    }
}
