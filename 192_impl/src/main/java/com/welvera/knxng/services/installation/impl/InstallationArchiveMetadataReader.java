/*
 * Builds installation metadata as java.util.Properties from one of two sources. The first is
 * parsed TXH installation info, giving a name and creation and modification times that fall back
 * to the current time. The second opens an archive file as a zip file system and loads its
 * /install.ini entry. The class has a private constructor and only static methods.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.exception.InstallationValidationException;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallationInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Properties;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationArchiveMetadataReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstallationArchiveMetadataReader.class);
    private InstallationArchiveMetadataReader() {}

    /**
     * fileName is stored as welvera.name. A single now() is taken so both fallbacks share one
     * timestamp. Example: with no creation date but a modification date set, creationTime is now
     * and lastModifiedTime is the modification date.
     */
    public static Properties extractMetadataProperties(TxhInstallationInfo installationInfo, String fileName) {
        Properties properties = new Properties();

        //set name
        properties.setProperty("welvera.name", fileName);

        //set creation date
        DateTime defaultDate = DateTime.now();
        String creationDate = installationInfo.getCreatDate() == null ? defaultDate.toString() : installationInfo.getCreatDate().toString();
        properties.setProperty("welvera.creationTime", creationDate);

        //set last modification date
        String modifDate = installationInfo.getModifDate() == null ? defaultDate.toString() : installationInfo.getModifDate().toString();
        properties.setProperty("welvera.lastModifiedTime", modifDate);

        return properties;
    }

    /**
     * extract metadata file from installation archive
     * @param installationFile
     * @return Properties containing the metadata
     * @throws InstallationValidationException in case of error.
     */
	public static Properties extractMetadataProperties(Path installationFile) throws InstallationValidationException {
		// A null path raises the unchecked InvalidParameterException rather than
		// InstallationValidationException.
		if (installationFile == null) {
            LOGGER.error("The file parameter can not be null");
            throw new InvalidParameterException("The file parameter can not be null");
        }
        // Opens the archive through the zip file-system provider. try-with-resources closes it
        // only after readProperties has fully loaded the entry. An IOException while opening is
        // logged and wrapped in InstallationValidationException.
        try (FileSystem zipfs = FileSystems.newFileSystem(installationFile, null)) {
            final Path metadataFileName = zipfs.getPath("/install.ini");
            return readProperties(metadataFileName);
        } catch (IOException e) {
            LOGGER.error("Could not create the filesystem for the existing zip file {0}, due to {1}",
                    new String[] { installationFile.toAbsolutePath().toString(), Arrays.toString(e.getStackTrace()) }, e);
            throw new InstallationValidationException(e);
        }
	}

    private static Properties readProperties(Path metadataFilePath) throws InstallationValidationException {
        // A missing /install.ini raises InstallationValidationException, and read or parse errors
        // are wrapped in the same type.
        if (Files.exists(metadataFilePath)) {
            try {
                // The whole entry is read into memory while the zip file system is still open.
                // Properties.load on a stream decodes it as ISO 8859-1.
                byte[] propertiesByteArray = Files.readAllBytes(metadataFilePath);
                Properties props = new Properties();
                ByteArrayInputStream bais = new ByteArrayInputStream(propertiesByteArray);
                props.load(bais);
                return props;
            } catch (IOException e) {
                LOGGER.error("error occurs when loading the properties", e);
                throw new InstallationValidationException(e);
            }
        } else {
            throw new InstallationValidationException("no metadata file in archive");
        }
    }
}
